/*
 * Robolectric tests of the document screen's relations tab, against a LexServer restarted before
 * each test with two documents a page. The tests cover the relation kinds, hierarchy, history,
 * related documents by type, act parts, a related document's preview, back navigation, and loads
 * during pause, server stops and held replies. relations opens a document through
 * DocumentTest.open and selects a tab. current finds the fragment that tab shows, and every lookup
 * goes through it, so helpers follow the tab as it moves between levels. rows waits for a list to
 * fill and reads each row as a document id or its first visible text, and tap clicks the row with
 * the given label. eachDocumentList walks one fixed path through every kind of document list, and
 * a Step hooks its own actions into each list.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.android.volley.RequestQueue;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.fcm.LexInstanceIdService;
import rs.paragraf.android.paragraflex.rest.VolleyRequestManager;
import rs.paragraf.android.paragraflex.ui.DocumentActivity;
import rs.paragraf.android.paragraflex.ui.DocumentTextFragment;

/** The relations tab of the document screen and its drill-downs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RelationsTest {

    /**
     * The account whose bookmark lists on the server are checked after each bookmark.
     */
    private static final String USER = "pretplatnik@primer.rs";
    /**
     * Tab index of the relations tab for the documents opened with it. Documents opened with index
     * 2 pass that index directly.
     */
    private static final int RELATIONS = 6;

    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        // Runs before each test, so a test that stopped the server still starts the next test with
        // one running.
        LexServer.start();
        // two documents a page, so the small relation lists page
        AppDriver.pageSize("2");
    }

    private DocumentActivity relations(String title, int id, int tab) throws Exception {
        // DocumentTest.open waits for the document screen with a limit of 5000.
        DocumentActivity doc = DocumentTest.open(app, 5000, title, id);
        // Selecting the navigation item moves the pager. The idle lets the tab's fragment attach
        // before current looks it up.
        doc.getSupportActionBar().setSelectedNavigationItem(tab);
        app.idle();
        return doc;
    }

    private Fragment current(DocumentActivity doc) {
        // The tag is built the way a support FragmentPagerAdapter tags its pages, so this relies
        // on the pager's page index being the same as the selected navigation index.
        return doc.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + doc.getSupportActionBar().getSelectedNavigationIndex());
    }

    /** The labels of a list in the relations tab, once it has any. */
    private List<String> rows(DocumentActivity doc, int listId) throws InterruptedException {
        // The list is found once and then polled: the wait ends only when the list has an adapter
        // with at least one row. Empty lists are therefore checked elsewhere, without this helper.
        ListView list = (ListView) current(doc).getView().findViewById(listId);
        app.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // A document row becomes its id as a string, e.g. "1001". Any other row (a relation
            // kind, a document type or an act part) becomes the first visible text of a freshly
            // built row view.
            rows.add(item instanceof DocumentBean ? String.valueOf(((DocumentBean) item).getId())
                    : AppDriver.visibleTexts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows;
    }

    private List<String> kinds(DocumentActivity doc) throws InterruptedException {
        return rows(doc, R.id.lv_frag_document_relations);
    }

    private List<String> docs(DocumentActivity doc) throws InterruptedException {
        return rows(doc, R.id.lv_act_search_results_docs);
    }

    /** Taps the row with that label (or document id) in the relations tab's list. */
    private void tap(DocumentActivity doc, String row) throws InterruptedException {
        // The presence of the documents list decides whether the label is a document id or a kind
        // label, and so which list is searched and clicked.
        boolean documents = current(doc).getView().findViewById(R.id.lv_act_search_results_docs) != null;
        int position = (documents ? docs(doc) : kinds(doc)).indexOf(row);
        // The assertion message is the label itself, so a failure names the row that was not
        // found.
        assertTrue(row, position >= 0);
        ListView list = (ListView) current(doc).getView().findViewById(
                documents ? R.id.lv_act_search_results_docs : R.id.lv_frag_document_relations);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The idle lets the tab switch to the next level before the caller looks at it.
        app.idle();
    }

    private String paging(DocumentActivity doc) {
        return ((TextView) current(doc).getView().findViewById(R.id.tv_paging)).getText().toString();
    }

    private void page(DocumentActivity doc, int buttonId, String expected) throws InterruptedException {
        current(doc).getView().findViewById(buttonId).performClick();
        // Pages load asynchronously, so the click is followed by a wait for the paging label, e.g.
        // "3-3/3".
        app.await(() -> paging(doc).equals(expected), 10000);
    }

    private String s(int id) {
        // Labels come from the app's own resources, so the expected texts follow its strings.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Dialog bookmarkDialog(DocumentActivity doc) throws InterruptedException {
        app.await(() -> {
            // The bookmark dialog counts as open only once its fragment is registered under that
            // tag and its dialog exists and is showing.
            Fragment f = doc.getSupportFragmentManager().findFragmentByTag("BookmarkDialogListener");
            return f != null && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
        }, 10000);
        return ((DialogFragment) doc.getSupportFragmentManager().findFragmentByTag("BookmarkDialogListener")).getDialog();
    }

    /**
     * Bookmarks the row's document through its back view into the user's first list, and waits
     * until the server has it and the dialog is back with that list checked.
     */
    private void bookmark(DocumentActivity doc, int position, int id) throws InterruptedException {
        ListView list = (ListView) current(doc).getView().findViewById(R.id.lv_act_search_results_docs);
        // The add view belongs to the row's back view; the click opens the bookmark dialog.
        list.getAdapter().getView(position, null, list).findViewById(R.id.tv_doc_item_add).performClick();
        Dialog dialog = bookmarkDialog(doc);
        ListView lists = ((AlertDialog) dialog).getListView();
        // The first list must start unchecked. Otherwise checking it would remove the document
        // rather than add it.
        assertFalse(lists.isItemChecked(0));
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);

        // Waits until the server itself holds the id in the user's "Omiljeni" list on the RS side.
        app.await(() -> LexServer.lists("RS", USER).get("Omiljeni").contains(id), 10000);
        // After the save, a new dialog instance replaces the one that was clicked. The wait
        // compares instances to see the replacement. InterruptedException is wrapped because this
        // condition cannot throw it.
        app.await(() -> {
            try {
                return bookmarkDialog(doc) != dialog;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }, 10000);
        // The replacement dialog must show the first list checked, matching what the server
        // stored.
        assertTrue(((AlertDialog) bookmarkDialog(doc)).getListView().isItemChecked(0));
        // Dismissing the dialog and idling leaves the tab as it was before the bookmark.
        bookmarkDialog(doc).dismiss();
        app.idle();
    }

    private void back(DocumentActivity doc) {
        // Inside the relations tab, a back press climbs one level rather than leaving the screen.
        doc.onBackPressed();
        app.idle();
    }

    /** Pauses and resumes the screen while the server holds its answers, then lets them go. */
    private void pauseAndResume(DocumentActivity doc) {
        // The server holds its replies while the screen passes through pause and resume, and
        // releases them only afterwards. The answers therefore reach a screen that was paused
        // during its load.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(doc);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(doc);
        app.idle();
        LexServer.release();
    }

    private interface Step {
        /**
         * The step takes the row label to tap and may throw, so it can call the waiting helpers.
         */
        void on(String row) throws Exception;
    }

    /**
     * From the relation kinds of Zakon o radu, opens each list of related documents (hierarchy
     * up and down, history, related Propisi and Sudska praksa, an act part's Sudska praksa): the
     * step taps the row and leaves that list open.
     */
    private void eachDocumentList(DocumentActivity doc, Step open) throws Exception {
        // Path: hierarchy, then its first and its second direction (each left again by back), back
        // to the kinds; history; related documents with Propisi and Sudska praksa; and act parts,
        // where act part 24's Sudska praksa is left open for the caller.
        tap(doc, s(R.string.relation_hierarchy));
        open.on(kinds(doc).get(0));
        back(doc);
        open.on(kinds(doc).get(1));
        back(doc);
        // The second back leaves the hierarchy directions, so history is tapped from the kinds
        // list.
        back(doc);
        open.on(s(R.string.relation_history));
        back(doc);
        tap(doc, s(R.string.relation_documents));
        open.on("Propisi");
        back(doc);
        open.on("Sudska praksa");
        back(doc);
        back(doc);
        tap(doc, s(R.string.relation_act_parts));
        tap(doc, s(R.string.relation_act_part) + "24");
        open.on("Sudska praksa");
    }

    /** Confirms the alert with that message. */
    private void confirm(String message) throws InterruptedException {
        // The alert must carry exactly that message before its positive button is pressed. The
        // idle then lets the screen react to the confirmation.
        assertEquals(message, app.dialogMessage(10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    // ---- job 55: the kinds of relation ----

    @Test
    public void relationsTabListsTheKindsTheDocumentHas() throws Exception {
        // Zakon o radu has all four kinds, in this order.
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        assertEquals(Arrays.asList(s(R.string.relation_hierarchy), s(R.string.relation_history),
                s(R.string.relation_documents), s(R.string.relation_act_parts)), kinds(doc));
    }

    @Test
    public void documentWithoutRelationsShowsTheEmptyText() throws Exception {
        // Document 1009 has no relations, so rows cannot be used here, because it waits for at
        // least one row. The test waits instead for the empty text and then checks that the list
        // has no adapter or an empty one.
        DocumentActivity doc = relations("Zakon o obligacionim odnosima", 1009, 2);
        View empty = current(doc).getView().findViewById(R.id.tv_frag_document_relations);
        app.await(() -> empty.getVisibility() == View.VISIBLE, 10000);
        ListView list = (ListView) current(doc).getView().findViewById(R.id.lv_frag_document_relations);
        assertTrue(list.getAdapter() == null || list.getAdapter().isEmpty());
    }

    // ---- job 56: hierarchy ----

    @Test
    public void hierarchyListsSuperAndPagedSubActs() throws Exception {
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        tap(doc, s(R.string.relation_hierarchy));
        // The first hierarchy direction lists the single act above, 1001, which is also
        // bookmarked.
        tap(doc, kinds(doc).get(0));
        assertEquals(Arrays.asList("1001"), docs(doc));
        bookmark(doc, 0, 1001);
        back(doc);

        tap(doc, kinds(doc).get(1));
        // The second direction has three acts. At two a page, that gives "1-2/3", and the next
        // page holds only 1011, with the next button disabled.
        assertEquals(Arrays.asList("1026", "1010"), docs(doc));
        assertEquals("1-2/3", paging(doc));
        assertEquals(View.VISIBLE, current(doc).getView().findViewById(R.id.ll_paging).getVisibility());
        page(doc, R.id.ib_paging_next, "3-3/3");
        assertEquals(Arrays.asList("1011"), docs(doc));
        assertFalse(current(doc).getView().findViewById(R.id.ib_paging_next).isEnabled());
        page(doc, R.id.ib_paging_first, "1-2/3");
    }

    // ---- job 57: history ----

    @Test
    public void historyListsTheVersionsPagesAndBookmarks() throws Exception {
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        tap(doc, s(R.string.relation_history));
        assertEquals(Arrays.asList("1032", "1031"), docs(doc));
        // History has three versions. The last page holds only 1002, the document itself, and
        // going back one page from "3-3/3" returns to "1-2/3".
        page(doc, R.id.ib_paging_last, "3-3/3");
        assertEquals(Arrays.asList("1002"), docs(doc));
        page(doc, R.id.ib_paging_prev, "1-2/3");

        bookmark(doc, 1, 1031);
    }

    // ---- job 58: related documents by type ----

    @Test
    public void relatedDocumentsGoByType() throws Exception {
        // Overrides the two-a-page size from the setup before the document opens, so the two
        // Propisi take one page each.
        AppDriver.pageSize("1");
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        tap(doc, s(R.string.relation_documents));
        List<String> types = kinds(doc);
        assertTrue(types.toString(), types.containsAll(Arrays.asList("Propisi", "Službena mišljenja", "Sudska praksa")));

        tap(doc, "Propisi");
        assertEquals(Arrays.asList("1004"), docs(doc));
        assertEquals("1-1/2", paging(doc));
        page(doc, R.id.ib_paging_next, "2-2/2");
        assertEquals(Arrays.asList("1003"), docs(doc));
        back(doc);

        tap(doc, "Sudska praksa");
        assertEquals(Arrays.asList("1201"), docs(doc));
        bookmark(doc, 0, 1201);
    }

    // ---- job 59: act parts ----

    @Test
    public void actPartsGoToTypesAndDocuments() throws Exception {
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        tap(doc, s(R.string.relation_act_parts));
        String part = s(R.string.relation_act_part);
        // Act parts are labelled with relation_act_part followed by their number: 5, 24 and 179.
        assertEquals(Arrays.asList(part + "5", part + "24", part + "179"), kinds(doc));

        tap(doc, part + "24");
        // Act part 24 has only two document types, unlike the document as a whole.
        assertEquals(Arrays.asList("Propisi", "Sudska praksa"), kinds(doc));
        tap(doc, "Sudska praksa");
        assertEquals(Arrays.asList("1201"), docs(doc));
        bookmark(doc, 0, 1201);
    }

    @Test
    public void actPartDocumentsPageByTheSetPageSize() throws Exception {
        // One document a page, so act part 179's two Sudska praksa documents show as "1-1/2" and
        // "2-2/2".
        AppDriver.pageSize("1");
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        tap(doc, s(R.string.relation_act_parts));
        tap(doc, s(R.string.relation_act_part) + "179");
        tap(doc, "Sudska praksa");
        assertEquals(Arrays.asList("1201"), docs(doc));
        assertEquals("1-1/2", paging(doc));
        // a push token refresh stores the token in the app's own preferences
        Robolectric.buildService(LexInstanceIdService.class).create().startCommand(0, 1);
        page(doc, R.id.ib_paging_next, "2-2/2");
        assertEquals(Arrays.asList("1202"), docs(doc));
        page(doc, R.id.ib_paging_first, "1-1/2");
    }

    @Test
    public void listsLoadWhenTheScreenResumesDuringTheLoad() throws Exception {
        DocumentActivity doc = DocumentTest.open(app, 5000, "Zakon o radu", 1002);
        // The server holds the first load of the kinds, so that load runs across the pause and
        // resume.
        LexServer.hold();
        doc.getSupportActionBar().setSelectedNavigationItem(RELATIONS);
        app.idle();
        pauseAndResume(doc);
        // All four kinds arrive after the resume, so the held reply still filled the list.
        assertEquals(4, kinds(doc).size());
        // Each paused step holds the server, taps the row and pauses and resumes the screen before
        // the reply is released.
        Step paused = row -> {
            LexServer.hold();
            tap(doc, row);
            pauseAndResume(doc);
        };
        eachDocumentList(doc, row -> {
            paused.on(row);
            assertFalse(docs(doc).isEmpty());
        });
        // Two backs go from act part 24's Sudska praksa list, through its types, to the act parts
        // list.
        back(doc);
        back(doc);
        paused.on(s(R.string.relation_act_part) + "5");
        assertFalse(kinds(doc).isEmpty());
        // Two backs go from act part 5's types, through the act parts list, to the kinds list.
        back(doc);
        back(doc);
        paused.on(s(R.string.relation_documents));
        assertTrue(kinds(doc).contains("Propisi"));
        back(doc);
        paused.on(s(R.string.relation_act_parts));
        // Act parts loaded across a pause show all three parts.
        assertEquals(3, kinds(doc).size());
    }

    @Test
    public void failedListsLoadAndNewListsReportTheErrorAndBearALetterChange() throws Exception {
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        // Every document list is tapped with the server stopped, and each must report the
        // unreachable-server error. The letter menu item is then tapped twice before the server
        // starts again.
        eachDocumentList(doc, row -> {
            LexServer.stop();
            tap(doc, row);
            confirm(s(R.string.error_server_unreachable));
            app.menu(doc, R.id.i_menu_letter);
            app.menu(doc, R.id.i_menu_letter);
            LexServer.start();
        });

        // Three backs bring the tab back to the kinds list, which the second walk starts from.
        back(doc);
        back(doc);
        back(doc);
        // In the second walk every list loads. The bookmark dialog of the first row is opened, and
        // then the server is stopped. The neutral button with the name "Nova" asks for a new list,
        // which must report no internet.
        eachDocumentList(doc, row -> {
            tap(doc, row);
            ListView list = (ListView) current(doc).getView().findViewById(R.id.lv_act_search_results_docs);
            docs(doc);
            list.getAdapter().getView(0, null, list).findViewById(R.id.tv_doc_item_add).performClick();
            AlertDialog choices = (AlertDialog) bookmarkDialog(doc);
            LexServer.stop();
            choices.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            app.editBox("Nova");
            confirm(s(R.string.error_no_internet));
            LexServer.start();
        });
    }

    @Test
    public void listsReplyAfterLeavingTheListIsDropped() throws Exception {
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        tap(doc, s(R.string.relation_hierarchy));
        tap(doc, kinds(doc).get(1));
        ListView list = (ListView) current(doc).getView().findViewById(R.id.lv_act_search_results_docs);
        docs(doc);
        // A one-element array, because the listener lambda cannot assign a local variable.
        boolean[] finished = new boolean[1];
        // The listener on the app's Volley queue records when the held request has finished, so
        // the test can wait for its reply to be handled.
        VolleyRequestManager.INSTANCE.getRequestQueue(null).addRequestFinishedListener(
                (RequestQueue.RequestFinishedListener<Object>) request -> finished[0] = true);
        // The reply to the bookmark dialog's load is held. The dialog is then cancelled and the
        // tab leaves the list before the reply is let through.
        LexServer.hold();
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_doc_item_add).performClick();
        app.idle();
        ShadowDialog.getLatestDialog().cancel();
        back(doc);
        LexServer.release();
        app.await(() -> finished[0], 10000);
        // The late reply must not change the tab, which still shows the two hierarchy directions.
        assertEquals(2, kinds(doc).size());
    }

    // ---- job 60: preview a related document, then open it ----

    @Test
    public void relatedDocumentShowsInTheTabAndOpensFullScreen() throws Exception {
        // Document 1005 is opened with its relations on tab 2. The chain Obrasci and then 1501
        // previews a related form in the tab.
        DocumentActivity doc = relations("Zakon o porezu na dohodak", 1005, 2);
        tap(doc, s(R.string.relation_documents));
        tap(doc, "Obrasci");
        tap(doc, "1501");

        Fragment text = current(doc);
        assertEquals(DocumentTextFragment.class, text.getClass());
        WebView web = (WebView) text.getView().findViewById(R.id.wv_fragment_document_text);
        String url = "http://server-rs.example:8080/lex/lat/1501/text.htm";
        // The preview loads the related document's Latin-script text page.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a form's text gets its instructions here too
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("obrazac_inner"));
        // A previewed related document offers no favorite item; the full-screen screen does.
        assertFalse(DocumentTest.item(doc, R.id.i_menu_favorite).isVisible());

        app.menu(doc, R.id.i_menu_ctx_open);
        // The open menu item finishes this screen and starts a new document screen for 1501.
        assertTrue(doc.isFinishing());
        DocumentActivity opened = (DocumentActivity) app.next(5000);
        assertEquals(1501, ((DocumentBean) opened.getIntent().getSerializableExtra("document")).getId());
        assertTrue(DocumentTest.item(opened, R.id.i_menu_favorite).isVisible());
    }

    // ---- job 61: back and the empty relation ----

    @Test
    public void backClimbsOneLevelAndLeavesFromTheTop() throws Exception {
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        tap(doc, s(R.string.relation_hierarchy));
        tap(doc, kinds(doc).get(1));
        // Tapping a document in the list previews it in the tab and shows the open item.
        tap(doc, "1010");
        assertEquals(DocumentTextFragment.class, current(doc).getClass());
        assertTrue(DocumentTest.item(doc, R.id.i_menu_ctx_open).isVisible());

        // Each back climbs one level: preview, document list, hierarchy directions, kinds. Only a
        // back at the kinds list leaves the screen.
        back(doc);
        assertEquals(Arrays.asList("1026", "1010"), docs(doc));
        assertNull("no open item without a related document", DocumentTest.item(doc, R.id.i_menu_ctx_open));
        assertTrue(DocumentTest.item(doc, R.id.i_menu_favorite).isVisible());
        back(doc);
        assertEquals(2, kinds(doc).size());
        back(doc);
        assertEquals(4, kinds(doc).size());
        assertFalse(doc.isFinishing());
        doc.onBackPressed();
        assertTrue(doc.isFinishing());
    }

    @Test
    public void backOutsideTheRelationsTabLeaves() throws Exception {
        DocumentActivity doc = relations("Zakon o radu", 1002, RELATIONS);
        tap(doc, s(R.string.relation_history));
        docs(doc);
        // After the history list has loaded, switching to tab 0 makes back leave the screen at
        // once, however deep the relations tab was.
        doc.getSupportActionBar().setSelectedNavigationItem(0);
        app.idle();
        doc.onBackPressed();
        assertTrue(doc.isFinishing());
    }

    @Test
    public void emptyRelationAlertsAndGoesOneLevelUp() throws Exception {
        // Ustav Republike Srbije has no act above it in the hierarchy, so its first direction is
        // empty.
        DocumentActivity doc = relations("Ustav Republike Srbije", 1001, 2);
        tap(doc, s(R.string.relation_hierarchy));
        List<String> directions = kinds(doc);
        tap(doc, directions.get(0));

        assertEquals(s(R.string.error_no_related_documents), app.dialogMessage(10000));
        Dialog alert = ShadowDialog.getLatestDialog();
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // After the alert is confirmed, the tab goes back to the hierarchy directions, unchanged.
        assertEquals(directions, kinds(doc));
    }
}
