/*
 * Robolectric tests of the search form, its results screen and the results' row actions, each
 * against a LexServer started before the test. form logs in and returns the search screen. select
 * picks spinner items as a tap would, letting frames pass so the screen's listeners see each
 * change once. search fills in the type and title, presses search and returns the screen that
 * starts. On results, click waits on the paging label, touch feeds raw MotionEvents for a swipe or
 * a long press, and find and webView walk view trees depth-first to reach shown text or a dialog's
 * WebView. The server domain and page size, both set before the form loads, change what the server
 * returns.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.data.SearchRequestBean;
import rs.paragraf.android.paragraflex.common.utils.ActType;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;
import rs.paragraf.android.paragraflex.ui.DocumentActivity;
import rs.paragraf.android.paragraflex.ui.SearchActivity;
import rs.paragraf.android.paragraflex.ui.SearchResultsActivity;

/** The search screen, its results (paging, sort, colours), opening a document and the row actions. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * JUnit creates a new instance for each test, so each test has its own driver.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        // Runs before each test, so a test that stopped the server does not affect the next one.
        LexServer.start();
    }

    private Activity form() throws Exception {
        // Logging in lands on the search form, which the tests use directly.
        return app.loggedIn("pretplatnik@primer.rs", "lozinka123");
    }

    /**
     * Picks the spinner item as a tap does: the listener hears of it once the spinner is laid out
     * (Robolectric's setSelection(int) would also call it at once, so it would hear of it twice).
     */
    private void select(Activity activity, int spinnerId, Object item) {
        // A frame is let pass first, so the spinner is laid out and earlier selections have
        // settled.
        frame();
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by their text, so both enum constants and plain strings such as
            // "2023" can be picked.
            if (spinner.getItemAtPosition(i).toString().equals(item.toString())) {
                // The false turns off the animation. The listener hears of the change on the next
                // frame, which the following frame() provides.
                spinner.setSelection(i, false);
                frame();
                return;
            }
        }
        // A label that is not offered fails the test instead of leaving the old selection in
        // place.
        fail("no " + item + " in the spinner");
    }

    /** Lets a frame pass, so that laid out views (e.g. a spinner's new selection) take effect. */
    private static void frame() {
        // Advances the main looper by 50 ms of simulated time, which runs what a frame would run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static List<String> items(Activity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Activity search(Activity form, DocumentTypes type, String title) throws Exception {
        // The type is selected before the title is typed, so a title entered here is not cleared
        // by the form changing its fields for the type.
        select(form, R.id.sp_act_search_doc_type, type);
        ((EditText) form.findViewById(R.id.et_act_search_doc_title)).setText(title);
        app.menu(form, R.id.i_menu_search);
        return app.next(10000);
    }

    private static String paging(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_paging)).getText().toString();
    }

    private void click(Activity activity, int id, String awaitedPaging) throws InterruptedException {
        activity.findViewById(id).performClick();
        app.await(() -> paging(activity).equals(awaitedPaging), 10000);
    }

    /** The title of the row as the list's adapter draws it. */
    private static TextView title(ListView list, int position) {
        // The adapter builds a fresh row view, so the test sees the text and paint exactly as the
        // adapter set them.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.tv_list_row_doc_title);
    }

    /** A touch gesture on a row of the list: a long press, or a drag to the left. */
    private void touch(ListView list, int position, boolean longPress) {
        // The child index is the position minus the first visible position, so the row must be on
        // screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches at 80% of the row's width and half its height. For a 400-pixel-wide row, that is
        // x = 320.
        float x = row.getWidth() * 0.8f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding the finger still for one second of looper time lets the long-press timeout
            // pass before the finger is lifted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } else {
            // Ten moves, 100 ms apart, each 7% of the width further left; together 70% of the
            // width. For a 400-pixel row, x goes from 320 to 40.
            for (int step = 1; step <= 10; step++) {
                list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100,
                        MotionEvent.ACTION_MOVE, x - step * row.getWidth() * 0.07f, y, 0));
            }
            x -= row.getWidth() * 0.7f;
        }
        // A swipe lifts the finger one second after the last move; a long press lifts it at once,
        // since its time has already passed on the looper.
        long up = SystemClock.uptimeMillis() + (longPress ? 0 : 1000);
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    /** Clicks the shown view (e.g. an item of the contextual action bar) that has the text. */
    private static void clickText(View root, String text) {
        View found = find(root, text);
        assertTrue("no " + text + " on screen", found != null);
        found.performClick();
    }

    private static View find(View view, String text) {
        // Views that are not visible are skipped together with their children, so hidden copies of
        // a label do not match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first search that returns the first visible TextView whose whole text equals the
        // label.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void recreatedFormKeepsItsSearchAndSendsOnlyShownFilters() throws Exception {
        form();
        // The form is built from a saved Bundle, as a recreated screen is. The page size is set
        // after the form is built but before the search, and the request must still carry it: 10.
        Activity form = Robolectric.buildActivity(SearchActivity.class).setup(new Bundle()).get();
        AppDriver.pageSize("10");
        select(form, R.id.sp_act_search_doc_type, DocumentTypes.TYPE_ACT_VERSION);
        select(form, R.id.sp_act_search_act_type, ActType.TYPE_ZA);
        // Act type ZA is chosen under act versions. The type is then switched to law practice,
        // which hides that filter, so the request must send ALL.
        select(form, R.id.sp_act_search_doc_type, DocumentTypes.TYPE_LAW_PRACTICE);

        // the answer comes while the form is covered and the user is back
        LexServer.hold();
        // The search reply is held while the form goes through pause, stop, restart, start and
        // resume, and is released afterwards.
        app.menu(form, R.id.i_menu_search);
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(form);
        system.callActivityOnStop(form);
        system.callActivityOnRestart(form);
        system.callActivityOnStart(form);
        system.callActivityOnResume(form);
        LexServer.release();
        // The results screen receives the request sent as a SearchRequestBean extra under that
        // key.
        SearchRequestBean sent = (SearchRequestBean) app.next(10000).getIntent().getSerializableExtra("rs.paragraf.android.paragraflex.esreq");
        assertEquals(10, sent.getLimitRange());
        assertEquals(ActType.TYPE_ALL, sent.getmActType());
    }

    @Test
    public void refusedNewListOnResultsIsReported() throws Exception {
        // The results of a law-practice search with an empty title are checked for the refused
        // new-list report.
        app.refusedNewList(search(form(), DocumentTypes.TYPE_LAW_PRACTICE, ""));
    }

    @Test
    public void searchFormShowsTheFieldsOfTheChosenType() throws Exception {
        Activity form = form();
        List<String> types = items(form, R.id.sp_act_search_doc_type);
        // The document type spinner offers 26 types, starting with TYPE_ALL_EXC.
        assertEquals(26, types.size());
        assertEquals(DocumentTypes.TYPE_ALL_EXC.toString(), types.get(0));
        assertTrue(types.contains(DocumentTypes.TYPE_REGISTER.toString()));

        // Act versions show the act levels and the act type filter starting with ALL. The checkbox
        // is gone for this server domain.
        select(form, R.id.sp_act_search_doc_type, DocumentTypes.TYPE_ACT_VERSION);
        assertEquals(Arrays.asList(form.getResources().getStringArray(R.array.sa_doc_level_act)),
                items(form, R.id.sp_act_search_doc_level));
        List<String> actTypes = items(form, R.id.sp_act_search_act_type);
        assertEquals(ActType.TYPE_ALL.toString(), actTypes.get(0));
        assertTrue(actTypes.contains(ActType.TYPE_ZA.toString()));
        assertEquals(View.VISIBLE, visibility(form, R.id.ll_act_search_act_type));
        assertEquals(View.GONE, visibility(form, R.id.cb_search));

        select(form, R.id.sp_act_search_doc_type, DocumentTypes.TYPE_REGISTER);
        assertEquals(Arrays.asList(form.getResources().getStringArray(R.array.sa_doc_level_register)),
                items(form, R.id.sp_act_search_doc_level));
        // The register type hides the keywords (GONE) and keeps only the space of the act type
        // filter (INVISIBLE).
        assertEquals(View.GONE, visibility(form, R.id.ll_act_search_doc_keywords));
        assertEquals(View.INVISIBLE, visibility(form, R.id.ll_act_search_act_type));

        ((EditText) form.findViewById(R.id.et_act_search_doc_title)).setText("porez");
        // The refresh menu item resets the form: first type, empty title, keywords shown and level
        // hidden.
        app.menu(form, R.id.i_menu_refresh);
        assertEquals(0, ((Spinner) form.findViewById(R.id.sp_act_search_doc_type)).getSelectedItemPosition());
        assertEquals("", ((EditText) form.findViewById(R.id.et_act_search_doc_title)).getText().toString());
        assertEquals(View.VISIBLE, visibility(form, R.id.ll_act_search_doc_keywords));
        assertEquals(View.INVISIBLE, visibility(form, R.id.ll_act_search_doc_level));
    }

    @Test
    public void ePressTypeOffersPublisherYearsThenNumbers() throws Exception {
        Activity form = form();
        select(form, R.id.sp_act_search_doc_type, DocumentTypes.TYPE_LAWYER_IN_JUDICIARY);
        // The publication years arrive from the server, so their row is awaited; each spinner
        // starts with its "all" entry.
        app.await(() -> visibility(form, R.id.ll_act_search_publisher_years) == View.VISIBLE, 10000);
        assertEquals(Arrays.asList("(sve)", "2024", "2023"), items(form, R.id.sp_act_search_pub_years));

        select(form, R.id.sp_act_search_pub_years, "2023");
        // Picking a year loads that year's issue numbers, which again have to be awaited.
        app.await(() -> visibility(form, R.id.ll_act_search_publisher_numbers) == View.VISIBLE, 10000);
        assertEquals(Arrays.asList("(svi)", "5", "10", "11"), items(form, R.id.sp_act_search_pub_numbers));

        select(form, R.id.sp_act_search_pub_numbers, "5");
        app.menu(form, R.id.i_menu_search);
        // Issue 5 of 2023 yields 1402 and 1401, in that order.
        assertEquals(Arrays.asList(1402, 1401), AppDriver.ids(app.next(10000)));
    }

    @Test
    public void searchOpensExactlyTheMatchesOrTheNotFoundPage() throws Exception {
        Activity form = form();
        select(form, R.id.sp_act_search_doc_type, DocumentTypes.TYPE_ACT_VERSION);
        select(form, R.id.sp_act_search_doc_level, form.getString(R.string.level_rs));
        select(form, R.id.sp_act_search_act_type, ActType.TYPE_ZA);
        ((EditText) form.findViewById(R.id.et_act_search_doc_keywords)).setText("zarada");
        ((EditText) form.findViewById(R.id.et_act_search_doc_title)).setText("zakon");
        app.menu(form, R.id.i_menu_search);

        Activity results = app.next(10000);
        assertEquals(SearchResultsActivity.class, results.getClass());
        // The full combination of type, level, act type, keywords and title matches exactly 1005
        // and 1002.
        assertEquals(Arrays.asList(1005, 1002), AppDriver.ids(results));

        ((EditText) form.findViewById(R.id.et_act_search_doc_title)).setText("nepostojeći naslov");
        app.menu(form, R.id.i_menu_search);
        // A title with no match shows the not-found page in a dialog and starts no screen.
        assertEquals("file:///android_asset/notfound.html", notFoundPage());
        assertTrue(shadowOf(form.getApplication()).peekNextStartedActivity() == null);
    }

    /** The page the shown not-found dialog loads. */
    private String notFoundPage() throws InterruptedException {
        // Waits for a showing dialog that contains a WebView, then returns the URL it last loaded.
        app.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null, 10000);
        return shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
    }

    private static WebView webView(View view) {
        // Unlike find, this walk ignores visibility and returns the first WebView met depth-first.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void amendmentsBoxAndNotFoundPageOnMontenegro() throws Exception {
        // Set before login, so the form and the server both work with the ME side.
        Preferences.setServerDomain(ServerEndpoint.ME);
        Activity form = form();
        select(form, R.id.sp_act_search_doc_type, DocumentTypes.TYPE_ACT_VERSION);
        // On this side, act versions offer the amendments checkbox.
        assertEquals(View.VISIBLE, visibility(form, R.id.cb_search));

        Activity results = search(form, DocumentTypes.TYPE_ACT_VERSION, "o radu");
        assertEquals(Arrays.asList(2002, 2010), AppDriver.ids(results));
        ((CheckBox) form.findViewById(R.id.cb_search)).setChecked(true);
        // With the box checked, the same search adds 2008 ahead of the two earlier results.
        app.menu(form, R.id.i_menu_search);
        assertEquals(Arrays.asList(2008, 2002, 2010), AppDriver.ids(app.next(10000)));

        ((EditText) form.findViewById(R.id.et_act_search_doc_title)).setText("nepostojeći naslov");
        app.menu(form, R.id.i_menu_search);
        // The not-found page also differs by server side.
        assertEquals("file:///android_asset/notfound_me.html", notFoundPage());
    }

    @Test
    public void resultsArePagedAndColouredByStyle() throws Exception {
        // An empty title matches 33 act versions; the first page holds 25 of them, and the first
        // and previous buttons are disabled.
        Activity results = search(form(), DocumentTypes.TYPE_ACT_VERSION, "");
        assertEquals("1-25/33", paging(results));
        assertEquals(25, AppDriver.list(results).getAdapter().getCount());
        assertEquals(View.VISIBLE, visibility(results, R.id.ll_paging));
        assertFalse(results.findViewById(R.id.ib_paging_prev).isEnabled());
        assertFalse(results.findViewById(R.id.ib_paging_first).isEnabled());

        click(results, R.id.ib_paging_next, "26-33/33");
        // The second page holds the remaining 8 rows, and the next and last buttons are disabled
        // there.
        assertEquals(Arrays.asList(1002, 1031, 1032, 1016, 1003, 1017, 1033, 1023), AppDriver.ids(results));
        assertFalse(results.findViewById(R.id.ib_paging_next).isEnabled());
        assertFalse(results.findViewById(R.id.ib_paging_last).isEnabled());
        click(results, R.id.ib_paging_prev, "1-25/33");
        click(results, R.id.ib_paging_last, "26-33/33");
        click(results, R.id.ib_paging_first, "1-25/33");
        click(results, R.id.ib_paging_last, "26-33/33");

        ListView list = AppDriver.list(results);
        TextView inUse = title(list, 0);
        TextView replaced = title(list, 1);
        TextView future = title(list, 6);
        // Row 0 uses the in-use colour without a strike-through. Masking the paint flags with
        // STRIKE_THRU_TEXT_FLAG isolates that one bit.
        assertEquals(results.getColor(R.color.doc_style_in_use), inUse.getCurrentTextColor());
        assertEquals(0, inUse.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, replaced.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // Row 6 is drawn in the dark holo blue.
        assertEquals(results.getColor(R.color.holo_blue_dark), future.getCurrentTextColor());
    }

    @Test
    public void failedPageKeepsThePageShown() throws Exception {
        Activity results = search(form(), DocumentTypes.TYPE_ACT_VERSION, "");
        // With the server stopped, the next page fails with the unreachable-server error. Once the
        // server restarts, the same button still reaches page two.
        LexServer.stop();
        results.findViewById(R.id.ib_paging_next).performClick();
        assertEquals(results.getString(R.string.error_server_unreachable), app.dialogMessage(10000));
        ShadowDialog.getLatestDialog().dismiss();

        LexServer.start();
        click(results, R.id.ib_paging_next, "26-33/33");
    }

    @Test
    public void sortReordersFromTheFirstPage() throws Exception {
        Activity results = search(form(), DocumentTypes.TYPE_ACT_VERSION, "");
        click(results, R.id.ib_paging_next, "26-33/33");

        // A new sort order restarts the list at the first page, even when it was on page two.
        app.menu(results, R.id.action_item_sort_by_date_desc_search_results);
        app.await(() -> paging(results).equals("1-25/33"), 10000);
        assertEquals(Arrays.asList(1026, 1033, 1029), AppDriver.ids(results).subList(0, 3));

        app.menu(results, R.id.action_item_sort_by_title_desc_search_results);
        // The paging label already reads "1-25/33" and cannot show the second sort, so the wait is
        // on the first row's id instead.
        app.await(() -> AppDriver.ids(results).get(0) == 1023, 10000);
        assertEquals("1-25/33", paging(results));
    }

    @Test
    public void openingARowShowsTheDocumentAndRecordsItAsUsed() throws Exception {
        Activity results = search(form(), DocumentTypes.TYPE_ACT_VERSION, "zakon o radu");
        ListView list = AppDriver.list(results);
        // The row is taken from the list's on-screen children, as a tap on it would be.
        list.performItemClick(list.getChildAt(1), 1, 1);

        Activity document = app.next(10000);
        assertEquals(DocumentActivity.class, document.getClass());
        assertEquals(1031, ((DocumentBean) document.getIntent().getSerializableExtra("document")).getId());
        DocumentDao dao = new DocumentDao(document);
        dao.open();
        // Opening the row records it in the local database: the single most recent RS entry is
        // 1031, with its title.
        List<DocumentBean> used = dao.readLastAccessed(1, ServerEndpoint.RS);
        dao.close();
        assertEquals(1, used.size());
        assertEquals(1031, used.get(0).getId());
        assertEquals("Zakon o radu", used.get(0).getTitle());
    }

    @Test
    public void swipedRowShowsTheFullTitle() throws Exception {
        Activity results = search(form(), DocumentTypes.TYPE_LAW_PRACTICE, "");
        ListView list = AppDriver.list(results);
        // A swipe to the left uncovers the row's back view, whose title is shown.
        touch(list, 0, false);
        View back = list.getChildAt(0).findViewById(R.id.tv_doc_item_title);
        assertTrue(back.isShown());
        back.performClick();

        String full = ((DocumentBean) list.getAdapter().getItem(0)).getTitle();
        // Tapping that title shows the document's whole title in a dialog labelled full_title.
        assertEquals(full, app.dialogMessage(5000));
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                results.getString(R.string.full_title)) != null);
    }

    @Test
    public void longPressStartsMultiSelectAndOpensTheBookmarkDialog() throws Exception {
        Activity results = search(form(), DocumentTypes.TYPE_ACT_VERSION, "zakon o radu");
        ListView list = AppDriver.list(results);
        // A long press starts multi-select with the pressed row checked.
        touch(list, 1, true);
        assertEquals(1, list.getCheckedItemCount());
        View decor = results.getWindow().getDecorView();

        // The "all" action checks all three rows, and the "add" action opens the bookmark dialog
        // for them.
        clickText(decor, results.getString(R.string.menu_all));
        assertEquals(3, list.getCheckedItemCount());
        clickText(decor, results.getString(R.string.menu_add));

        // The dialog is built asynchronously, so the test waits for a showing AlertDialog with a
        // list before reading it.
        app.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 10000);
        AlertDialog bookmark = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lists = bookmark.getListView();
        // The user's first list, "Omiljeni", is offered first.
        assertEquals("Omiljeni", lists.getAdapter().getItem(0).toString());
    }
}
