/*
 * Checks that the bookmark dialog puts a document into one of the user's lists and takes it out
 * again, run through Robolectric against a local LexServer. The dialog is opened from a results
 * row's add button, from the contextual action mode over long-pressed rows, and from the document
 * screen's star. Each test logs in and searches through results(), opens the choice dialog,
 * toggles a list with app.pick and then reads three things: the reopened dialog's checks, the
 * server's lists for the user, and the visible cue, which is the row title's colour or the star's
 * drawable. Window callbacks are wrapped in dynamic proxies so the tests can capture the action
 * mode and the prepared options menu.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.ui.SearchResultsActivity;

/** The bookmark dialog: a document into and out of the user's lists, from results and the document screen. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * Account every test logs in with; serverLists() reads the lists the server keeps for it under
     * "RS".
     */
    private static final String USER = "pretplatnik@primer.rs";

    /**
     * Driver for login, menus, dialogs and main-looper waits; JUnit builds a new test instance per
     * test, so each test gets its own.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        // Runs before each test. Every test then expects exactly one list, Omiljeni, that does not
        // yet hold the document.
        LexServer.start();
    }

    @Test
    public void resultRowGoesIntoAndOutOfAList() throws Exception {
        Activity results = results("porezu");
        ListView list = results.findViewById(R.id.lv_act_search_results_docs);
        // row() builds the view straight from the adapter, not from the laid-out children; its add
        // view opens the single-document form of the dialog.
        row(list, 0).findViewById(R.id.tv_doc_item_add).performClick();
        AlertDialog dialog = app.choiceDialog(null);
        assertEquals(results.getString(R.string.move_document_title), title(dialog));
        // One list is offered, and it does not hold the document yet.
        assertEquals("{Omiljeni=false}", AppDriver.checks(dialog).toString());
        // Title colour before any change, kept to prove that removal restores it.
        int plain = titleColor(list, 0);

        app.pick(dialog, "Omiljeni");
        // After a pick the state is read from the dialog choiceDialog(dialog) returns, not from
        // the instance the pick was made on.
        AlertDialog again = app.choiceDialog(dialog);
        assertEquals("{Omiljeni=true}", AppDriver.checks(again).toString());
        // On the server the list now holds exactly the first row's document id.
        assertEquals(List.of(1006), serverLists().get("Omiljeni"));
        // A freshly built row paints its title in the in-my-list colour.
        assertEquals(color(results, R.color.doc_style_in_mylist), titleColor(list, 0));

        app.pick(again, "Omiljeni");
        AlertDialog cleared = app.choiceDialog(again);
        assertEquals("{Omiljeni=false}", AppDriver.checks(cleared).toString());
        // Removal leaves the key with an empty list rather than dropping it, so get returns an
        // empty list, not null.
        assertEquals(List.of(), serverLists().get("Omiljeni"));
        assertEquals(plain, titleColor(list, 0));
    }

    @Test
    public void actionModeTakesCheckedRowsOutOfAList() throws Exception {
        Activity results = results("porezu");
        ListView list = results.findViewById(R.id.lv_act_search_results_docs);
        // Captured before the long presses, which are what start the mode.
        ActionMode[] mode = watchActionMode(results);
        // Two long presses select rows 0 and 1 in the action mode.
        longPress(list, 0);
        longPress(list, 1);

        // The mode's add item opens the plural form of the dialog for all checked rows.
        mode[0].getMenu().performIdentifierAction(R.id.i_menu_add, 0);
        AlertDialog dialog = app.choiceDialog(null);
        assertEquals(results.getString(R.string.move_documents_title), title(dialog));
        app.pick(dialog, "Omiljeni");
        AlertDialog again = app.choiceDialog(dialog);
        assertEquals("{Omiljeni=true}", AppDriver.checks(again).toString());
        // Both checked documents are added, in row order.
        assertEquals(List.of(1006, 1005), serverLists().get("Omiljeni"));
        assertEquals(color(results, R.color.doc_style_in_mylist), titleColor(list, 1));

        app.pick(again, "Omiljeni");
        // Removal of both is awaited on the server for up to 10 s before the dialog is read again.
        app.await(() -> serverLists().get("Omiljeni").isEmpty(), 10000);
        assertEquals("{Omiljeni=false}", AppDriver.checks(app.choiceDialog(again)).toString());
    }

    @Test
    public void newListFromDialogTakesTheDocument() throws Exception {
        Activity results = results("porezu");
        ListView list = results.findViewById(R.id.lv_act_search_results_docs);
        // Row 1 this time, so the new list receives a different document than the first test uses.
        row(list, 1).findViewById(R.id.tv_doc_item_add).performClick();
        AlertDialog dialog = app.choiceDialog(null);

        // The neutral button starts creating a list; editBox("Porezi") handles the name dialog
        // that follows.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog edit = app.editBox("Porezi");

        AlertDialog again = app.choiceDialog(edit);
        // The new list appears already checked, so creating it from this dialog also adds the
        // document.
        assertEquals("{Omiljeni=false, Porezi=true}", AppDriver.checks(again).toString());
        assertEquals(List.of(1005), serverLists().get("Porezi"));
    }

    @Test
    public void starOfDocumentScreenShowsMembership() throws Exception {
        Activity results = results("porezu");
        ListView list = results.findViewById(R.id.lv_act_search_results_docs);
        // Opens row 0's document screen; app.next waits up to 10 s for it.
        list.performItemClick(row(list, 0), 0, 0);
        Activity doc = app.next(10000);
        // Must come before the star is touched, so the captured menu is the one the app prepares
        // from then on.
        Menu[] menu = watchMenu(doc);
        app.menu(doc, R.id.i_menu_favorite);
        AlertDialog dialog = app.choiceDialog(null);
        // While the document is in no list, the star shows the plain icon.
        assertEquals(R.drawable.ic_menu_star, star(menu));

        app.pick(dialog, "Omiljeni");
        AlertDialog again = app.choiceDialog(dialog);
        assertEquals(List.of(1006), serverLists().get("Omiljeni"));
        assertEquals(R.drawable.ic_menu_star_bookmarked, star(menu));

        app.pick(again, "Omiljeni");
        app.choiceDialog(again);
        assertEquals(List.of(), serverLists().get("Omiljeni"));
        assertEquals(R.drawable.ic_menu_star, star(menu));
    }

    @Test
    public void newListTheServerCannotCreateIsReported() throws Exception {
        Activity results = results("porezu");
        ListView list = results.findViewById(R.id.lv_act_search_results_docs);
        list.performItemClick(row(list, 0), 0, 0);
        Activity doc = app.next(10000);
        app.menu(doc, R.id.i_menu_favorite);
        AlertDialog choices = app.choiceDialog(null);
        // The server stops while the choice dialog is already open, so the list creation that
        // follows fails on the network.
        LexServer.stop();
        choices.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        app.editBox("Porezi");

        // The failure is reported with the no-internet message within 10 s.
        assertEquals(doc.getString(R.string.error_no_internet), app.dialogMessage(10000));
        assertFalse("a progress dialog is left", AppDriver.progressShowing());
    }

    // ---- helpers ----

    private static View row(ListView list, int position) {
        // Passing no convertView makes a fresh row from the adapter's current data, even if the
        // list has not been laid out again.
        return list.getAdapter().getView(position, null, list);
    }

    private static int titleColor(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_list_row_doc_title)).getCurrentTextColor();
    }

    private static int color(Activity activity, int id) {
        // Resource colour, compared against the title's current text colour.
        return activity.getResources().getColor(id);
    }

    /** Long press on the front view of a laid-out row. */
    private void longPress(ListView list, int position) throws InterruptedException {
        // Waits up to 5 s until the row is laid out. getChildAt counts from the first visible
        // position, hence the subtraction on the next line.
        app.await(() -> list.getChildCount() > position, 5000);
        list.getChildAt(position - list.getFirstVisiblePosition())
                .findViewById(R.id.incl_doc_item_front).performLongClick();
        // Lets the main looper run the long click's effects, such as starting the mode and
        // checking the row, before returning.
        app.idle();
    }

    /** Records the action mode the activity's window starts. */
    private static ActionMode[] watchActionMode(Activity activity) {
        // One-element array, so the proxy's lambda can store the mode for the caller to read
        // later; it stays null until a mode starts.
        ActionMode[] mode = new ActionMode[1];
        watchWindow(activity, "onActionModeStarted", args -> mode[0] = (ActionMode) args[0]);
        return mode;
    }

    /** The options menu of the activity's window, as the app prepares it from now on. */
    private static Menu[] watchMenu(Activity activity) {
        Menu[] menu = new Menu[1];
        // onPreparePanel's third argument is the menu being prepared.
        watchWindow(activity, "onPreparePanel", args -> menu[0] = (Menu) args[2]);
        // Forcing a new preparation and running the looper for 50 ms fills the array now; the
        // assertion fails at once if no preparation happened.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(menu[0] != null);
        return menu;
    }

    /**
     * Replaces the window's callback with a proxy that passes every call on to the previous
     * callback. For the named method it first hands the arguments to seen; matching is by name
     * only, so all overloads of that name are seen.
     */
    private static void watchWindow(Activity activity, String name, java.util.function.Consumer<Object[]> seen) {
        Window window = activity.getWindow();
        Window.Callback target = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals(name)) {
                        seen.accept(args);
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so the callback's own exception reaches
                        // the caller unchanged.
                        throw e.getCause();
                    }
                }));
    }

    /** The drawable the star item shows, once the menu has been prepared again. */
    private int star(Menu[] menu) {
        // Runs the looper for 50 ms so that a pending invalidate prepares the menu again before
        // the icon is read; getCreatedFromResId gives the drawable resource the icon came from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return shadowOf(menu[0].findItem(R.id.i_menu_favorite).getIcon()).getCreatedFromResId();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static Map<String, List<Integer>> serverLists() {
        // Map from list name to document ids, read directly from the server.
        return LexServer.lists("RS", USER);
    }

    /** Logs in and searches RS acts by title; returns the results screen. */
    private Activity results(String title) throws Exception {
        Activity search = app.loggedIn(USER, "lozinka123");
        Spinner types = search.findViewById(R.id.sp_act_search_doc_type);
        // Selects the entry whose document type id is 5000; with no match the spinner stays as it
        // was.
        for (int i = 0; i < types.getCount(); i++) {
            if (((DocumentTypes) types.getItemAtPosition(i)).getId() == 5000) {
                types.setSelection(i);
            }
        }
        // Lets the selection take effect before the title is typed and the search started.
        app.idle();
        ((EditText) search.findViewById(R.id.et_act_search_doc_title)).setText(title);
        app.menu(search, R.id.i_menu_search);
        // Waits up to 10 s for the screen the search starts, and requires it to be the results
        // screen.
        Activity results = app.next(10000);
        assertEquals(SearchResultsActivity.class, results.getClass());
        return results;
    }
}
