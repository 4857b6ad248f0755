/*
 * Tests the my-lists screens: MyListActivity showing each list with its document count, and
 * MyListDocumentsActivity paging a list's documents, removing them and copying them to other
 * lists. Fixtures go straight to the server's REST paths through rest(), newList() and
 * favourites(), as USER with basic auth. Results are checked on screen through row views built
 * from the adapters and on the server through serverLists(). The list titled Omiljeni is there
 * before any list is made and can't be renamed, deleted or lose documents. Offline cases clear the
 * active network info and restore it before confirming the error dialog.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.utils.NavigationDrawerItem;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.ui.MyListActivity;
import rs.paragraf.android.paragraflex.ui.MyListDocumentsActivity;

/** My lists against the stand-in server: the lists, create, rename, delete, a list's documents. */
@RunWith(RobolectricTestRunner.class)
public class MyListTest {

    /**
     * Account used both by the app login and by the basic auth of rest(), so fixtures and screens
     * see the same lists.
     */
    private static final String USER = "pretplatnik@primer.rs";
    private static final String PASSWORD = "lozinka123";

    /**
     * A new driver for each test, since JUnit creates a test instance per method.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        // Runs before each test, so the helpers below always find the server up.
        LexServer.start();
    }

    @Test
    public void listsShowTheirDocumentCounts() throws Exception {
        // Rad gets two documents and favourites one, so the front texts alternate title and count:
        // Omiljeni 1, Rad 2.
        newList("Rad", 1001, 1002);
        // The target list goes in the lid query parameter.
        rest("POST", "/document/1003?lid=" + favourites(), null);

        ListView lists = openMyLists().findViewById(R.id.lv_act_mylist);
        assertEquals(Arrays.asList("Omiljeni", "1", "Rad", "2"), frontTexts(lists, R.id.ll_mylist_item_front));
    }

    @Test
    public void offlineListsLoadOnRepeat() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        ConnectivityManager network = search.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network info is how these tests make the app see no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        Activity screen = openMyLists(search);

        assertEquals(screen.getString(R.string.error_no_internet), app.dialogMessage(5000));
        // The network is back before the confirm, so the confirm loads the lists this time.
        shadowOf(network).setActiveNetworkInfo(online);
        confirm();
        ListView lists = screen.findViewById(R.id.lv_act_mylist);
        app.await(() -> lists.getAdapter() != null, 10000);
        // Only the favourites list exists, with no documents.
        assertEquals(Arrays.asList("Omiljeni", "0"), frontTexts(lists, R.id.ll_mylist_item_front));
    }

    @Test
    public void menuCreatesList() throws Exception {
        Activity screen = openMyLists();
        app.menu(screen, R.id.i_menu_add_list);
        // A valid title closes the edit dialog.
        AlertDialog edit = app.editBox("Ugovori");
        assertFalse(edit.isShowing());

        ListView lists = screen.findViewById(R.id.lv_act_mylist);
        app.await(() -> lists.getCount() == 2, 10000);
        // The server now holds the new list next to Omiljeni, and the screen shows it with a count
        // of 0.
        assertEquals(Arrays.asList("Omiljeni", "Ugovori"), new ArrayList<>(serverLists().keySet()));
        assertEquals(Arrays.asList("Omiljeni", "0", "Ugovori", "0"), frontTexts(lists, R.id.ll_mylist_item_front));
    }

    @Test
    public void createRefusesEmptyTooLongAndTakenTitles() throws Exception {
        newList("Rad");
        Activity screen = openMyLists();
        app.menu(screen, R.id.i_menu_add_list);

        app.editBox("");
        // Each refused title shows a toast and keeps the dialog: an empty title is under the
        // minimum of 1, 101 characters is over the maximum of 100, and RAD clashes with Rad
        // without regard to case.
        assertEquals(screen.getString(R.string.info_title_length_under, 1), ShadowToast.getTextOfLatestToast());
        // new char[101] holds 101 NUL characters, and replace turns them into 101 copies of a.
        AlertDialog edit = app.editBox(new String(new char[101]).replace('\0', 'a'));
        assertEquals(screen.getString(R.string.info_title_length_over, 100), ShadowToast.getTextOfLatestToast());
        app.editBox("RAD");
        assertEquals(screen.getString(R.string.info_same_list_title, "RAD"), ShadowToast.getTextOfLatestToast());

        // After three refusals the same dialog is still open and the server lists are unchanged.
        assertTrue(edit.isShowing());
        assertEquals(Arrays.asList("Omiljeni", "Rad"), new ArrayList<>(serverLists().keySet()));
    }

    @Test
    public void swipedRowRenamesList() throws Exception {
        newList("Rad");
        Activity screen = openMyLists();
        ListView lists = screen.findViewById(R.id.lv_act_mylist);
        // Row 0 is Omiljeni, so row 1 is Rad.
        row(lists, 1).findViewById(R.id.tv_mylist_item_edit).performClick();
        app.idle();
        // The rename dialog starts filled with the current title.
        assertEquals("Rad", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_editbox_dialog)).getText().toString());

        app.editBox("Arhiva");
        // Waits for the rename on the server, then for the dialog to close, before reading the
        // rows.
        app.await(() -> serverLists().containsKey("Arhiva"), 10000);
        app.await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
        // After the rename Arhiva comes before Omiljeni.
        assertEquals(Arrays.asList("Arhiva", "0", "Omiljeni", "0"), frontTexts(lists, R.id.ll_mylist_item_front));
    }

    @Test
    public void swipedRowDeletesListAfterConfirm() throws Exception {
        newList("Rad", 1001);
        Activity screen = openMyLists();
        ListView lists = screen.findViewById(R.id.lv_act_mylist);
        row(lists, 1).findViewById(R.id.tv_mylist_item_delete).performClick();

        // The confirmation names the list about to be deleted.
        assertEquals(screen.getString(R.string.dialog_confirm_delete_list, "Rad"), app.dialogMessage(5000));
        confirm();
        app.await(() -> lists.getCount() == 1, 10000);
        // Deletion happens only after the confirm, and only favourites remains on the server.
        assertEquals(Arrays.asList("Omiljeni"), new ArrayList<>(serverLists().keySet()));
    }

    @Test
    public void favouritesCannotBeRenamedOrDeleted() throws Exception {
        Activity screen = openMyLists();
        ListView lists = screen.findViewById(R.id.lv_act_mylist);
        // Row 0 is favourites; neither button opens a dialog, and the server keeps the list.
        View favourites = row(lists, 0);
        favourites.findViewById(R.id.tv_mylist_item_edit).performClick();
        favourites.findViewById(R.id.tv_mylist_item_delete).performClick();
        app.idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown == null || !shown.isShowing());
        assertEquals(Arrays.asList("Omiljeni"), new ArrayList<>(serverLists().keySet()));
    }

    @Test
    public void listDocumentsArePaged() throws Exception {
        // 30 documents, ids 1001 through 1030.
        newList("Rad", range(1001, 30));
        Activity docs = openList(1);
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);
        assertEquals("Rad", ((SherlockFragmentActivity) docs).getSupportActionBar().getTitle().toString());
        // 25 rows per page, so 30 documents show as 1-25/30, then 5 rows as 26-30/30 on the next
        // page.
        assertEquals(25, list.getCount());
        assertEquals("1-25/30", paging(docs));

        docs.findViewById(R.id.ib_paging_next).performClick();
        app.await(() -> list.getCount() == 5, 10000);
        assertEquals("26-30/30", paging(docs));
    }

    @Test
    public void emptyListSaysSoAndCloses() throws Exception {
        Activity screen = openMyLists();
        ListView lists = screen.findViewById(R.id.lv_act_mylist);
        // Opens favourites, which holds no documents in this test.
        lists.performItemClick(row(lists, 0), 0, 0);
        Activity docs = app.next(10000);

        assertEquals(docs.getString(R.string.error_empty_list), app.dialogMessage(10000));
        confirm();
        // Confirming the empty-list message closes the documents screen.
        assertTrue(docs.isFinishing());
    }

    @Test
    public void removingLastDocumentOfPageStepsBack() throws Exception {
        // 26 documents put a single row on page two; that row turns out to be 1001.
        newList("Rad", range(1001, 26));
        Activity docs = openList(1);
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);
        docs.findViewById(R.id.ib_paging_next).performClick();
        app.await(() -> list.getCount() == 1, 10000);

        row(list, 0).findViewById(R.id.tv_mylist_docs_item_delete).performClick();
        assertEquals(docs.getString(R.string.dialog_confirm_remove_document, "Rad"), app.dialogMessage(5000));
        confirm();
        // Removing the only row of page two leaves 25 documents, and the screen goes back to page
        // one, showing 1-25/25.
        app.await(() -> serverLists().get("Rad").size() == 25 && list.getCount() == 25, 10000);
        assertEquals("1-25/25", paging(docs));
        assertFalse(serverLists().get("Rad").contains(1001));
    }

    @Test
    public void actionModeRemovesCheckedDocuments() throws Exception {
        newList("Rad", 1001, 1002, 1003);
        Activity docs = openList(1);
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);
        // Installed before the long presses so the mode started by the first one is captured.
        ActionMode[] mode = watchActionMode(docs);
        // Long presses check rows 0 and 2 in the action mode.
        longPress(list, 0);
        longPress(list, 2);

        // Removes the checked documents through the action mode's menu.
        mode[0].getMenu().performIdentifierAction(R.id.i_menu_remove, 0);
        assertEquals(docs.getString(R.string.dialog_confirm_remove_documents, "Rad"), app.dialogMessage(5000));
        confirm();
        app.await(() -> list.getCount() == 1, 10000);
        // Of three documents only the middle one, 1002, remains.
        assertEquals(Arrays.asList(1002), serverLists().get("Rad"));
    }

    @Test
    public void actionModeRemovingWholeLaterPageStepsBack() throws Exception {
        // 27 documents put two rows on page two; both are checked and removed.
        newList("Rad", range(1001, 27));
        Activity docs = openList(1);
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);
        docs.findViewById(R.id.ib_paging_next).performClick();
        app.await(() -> list.getCount() == 2, 10000);
        ActionMode[] mode = watchActionMode(docs);
        longPress(list, 0);
        longPress(list, 1);

        mode[0].getMenu().performIdentifierAction(R.id.i_menu_remove, 0);
        app.dialogMessage(5000);
        confirm();
        // Emptying a later page steps back to page one instead of closing the screen.
        app.await(() -> serverLists().get("Rad").size() == 25 && list.getCount() == 25, 10000);
        assertEquals("1-25/25", paging(docs));
        assertFalse(docs.isFinishing());
    }

    @Test
    public void favouritesKeepTheirDocuments() throws Exception {
        // Adds document 1001 to favourites directly on the server.
        rest("POST", "/document/1001?lid=" + favourites(), null);
        Activity docs = openList(0);
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);

        row(list, 0).findViewById(R.id.tv_mylist_docs_item_delete).performClick();
        // Removal from favourites is refused with a toast, and the server keeps the document.
        assertEquals(docs.getString(R.string.delete_document_forbidden), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1001), serverLists().get("Omiljeni"));
    }

    @Test
    public void swipedRowCopiesDocumentToOtherList() throws Exception {
        newList("Arhiva");
        newList("Rad", 1001, 1002);
        // Lists show as Arhiva, Omiljeni, Rad, so position 2 opens Rad.
        Activity docs = openList(2);
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);

        row(list, 1).findViewById(R.id.tv_mylist_docs_item_move).performClick();
        AlertDialog choices = app.choiceDialog(null);
        // The checks show which lists hold the row's document: only Rad at first.
        assertEquals("{Arhiva=false, Omiljeni=false, Rad=true}", AppDriver.checks(choices).toString());
        // Picking Arhiva copies the document there; Rad still holds both documents.
        app.pick(choices, "Arhiva");

        // The dialog comes back with Arhiva now checked.
        AlertDialog again = app.choiceDialog(choices);
        assertEquals("{Arhiva=true, Omiljeni=false, Rad=true}", AppDriver.checks(again).toString());
        assertEquals(Arrays.asList(1001), serverLists().get("Arhiva"));
        assertEquals(Arrays.asList(1001, 1002), serverLists().get("Rad"));
    }

    @Test
    public void removingOnlyDocumentClosesList() throws Exception {
        newList("Rad", 1001);
        Activity docs = openList(1);
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);

        row(list, 0).findViewById(R.id.tv_mylist_docs_item_delete).performClick();
        app.dialogMessage(5000);
        confirm();
        // Removing the last document closes the screen, and Rad stays on the server with no
        // documents.
        app.await(docs::isFinishing, 10000);
        assertEquals(Arrays.asList(), serverLists().get("Rad"));
    }

    @Test
    public void uncheckingOtherListAfterRemovalReopensDialog() throws Exception {
        // 1002 is in both lists; removing row 1 from Rad leaves 1002 as the only row.
        newList("Arhiva", 1002);
        newList("Rad", 1001, 1002);
        Activity docs = openList(2);
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);
        row(list, 1).findViewById(R.id.tv_mylist_docs_item_delete).performClick();
        app.dialogMessage(5000);
        confirm();
        app.await(() -> list.getCount() == 1, 10000);

        row(list, 0).findViewById(R.id.tv_mylist_docs_item_move).performClick();
        AlertDialog choices = app.choiceDialog(null);
        // Arhiva shows checked because it already holds 1002.
        assertEquals("{Arhiva=true, Omiljeni=false, Rad=true}", AppDriver.checks(choices).toString());
        // Unchecking Arhiva removes 1002 from it, which empties Arhiva but leaves the Rad screen
        // open.
        app.pick(choices, "Arhiva");

        AlertDialog again = app.choiceDialog(choices);
        assertEquals("{Arhiva=false, Omiljeni=false, Rad=true}", AppDriver.checks(again).toString());
        assertEquals(Arrays.asList(), serverLists().get("Arhiva"));
        assertFalse(docs.isFinishing());
    }

    @Test
    public void listAddedBeforeAnyLoadIsShown() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        ConnectivityManager network = search.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Activity screen = openMyLists(search);
        // The offline error is dismissed with the negative button, so the lists are never loaded
        // before the add.
        app.dialogMessage(5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(network).setActiveNetworkInfo(online);

        app.menu(screen, R.id.i_menu_add_list);
        app.editBox("Zakupi");
        ListView lists = screen.findViewById(R.id.lv_act_mylist);
        // The list created before any load still shows, next to Omiljeni.
        app.await(() -> lists.getAdapter() != null && lists.getCount() == 2, 10000);
        assertEquals(Arrays.asList("Omiljeni", "Zakupi"), new ArrayList<>(serverLists().keySet()));
    }

    @Test
    public void listOpenedOfflineTakesLetterChangeAndWarnsOfRefusedNewList() throws Exception {
        // Rad is opened while offline, and the setting changes while its error dialog is up.
        newList("Rad", 1001);
        ListView lists = openMyLists().findViewById(R.id.lv_act_mylist);
        ConnectivityManager network = lists.getContext().getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        lists.performItemClick(row(lists, 1), 1, 1);
        Activity docs = app.next(10000);
        assertEquals(docs.getString(R.string.error_no_internet), app.dialogMessage(5000));
        // Preferences.setCyr(true) flips the setting while the error dialog is still showing.
        Preferences.setCyr(true);
        app.idle();

        shadowOf(network).setActiveNetworkInfo(online);
        confirm();
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);
        app.await(() -> list.getAdapter() != null, 10000);
        row(list, 0).findViewById(R.id.tv_mylist_docs_item_move).performClick();
        // The neutral button of the choice dialog opens the box for a new list.
        app.choiceDialog(null).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // A title of only spaces is refused with a message, no progress indicator stays up, and no
        // list is made on the server.
        app.editBox("   ");
        app.dialogMessage(10000);
        assertFalse(AppDriver.progressShowing());
        assertEquals(Arrays.asList("Omiljeni", "Rad"), new ArrayList<>(serverLists().keySet()));
    }

    // ---- helpers ----

    /** Logs in, and opens my lists from the navigation drawer; waits for the lists. */
    private Activity openMyLists() throws Exception {
        // Waits for the adapter so callers can read rows at once.
        Activity lists = openMyLists(app.loggedIn(USER, PASSWORD));
        ListView list = lists.findViewById(R.id.lv_act_mylist);
        app.await(() -> list.getAdapter() != null, 10000);
        return lists;
    }

    /** Opens my lists from the navigation drawer of the screen. */
    private Activity openMyLists(Activity search) throws Exception {
        ListView drawer = search.findViewById(R.id.left_drawer);
        // Scans every drawer row and clicks the one holding NAV_MYLIST.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getAdapter().getItem(i) == NavigationDrawerItem.NAV_MYLIST) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        // The next screen must be MyListActivity, or the caller would be working on the wrong
        // screen.
        Activity lists = app.next(10000);
        assertEquals(MyListActivity.class, lists.getClass());
        return lists;
    }

    /** Opens the list at the position in my lists; waits for its first page. */
    private Activity openList(int position) throws Exception {
        ListView lists = openMyLists().findViewById(R.id.lv_act_mylist);
        // Clicks the row at position, so 0 is favourites and later positions follow the order
        // shown.
        lists.performItemClick(row(lists, position), position, position);
        Activity docs = app.next(10000);
        assertEquals(MyListDocumentsActivity.class, docs.getClass());
        ListView list = docs.findViewById(R.id.lv_act_mylist_documents);
        // Waits for the adapter, which is set once the first page has loaded.
        app.await(() -> list.getAdapter() != null, 10000);
        return docs;
    }

    /**
     * Builds a fresh row view from the adapter with no view to reuse, not the child on screen;
     * clicks on its buttons run the listeners the adapter set while building it.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of the rows' front views. */
    private static List<String> frontTexts(ListView list, int frontId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Collects visible texts of each row's front view in row order, so a list with one row
            // gives its title and then its count.
            out.addAll(AppDriver.visibleTexts(row(list, i).findViewById(frontId)));
        }
        return out;
    }

    /**
     * The paging text reads first-last/total, such as 1-25/30.
     */
    private static String paging(Activity docs) {
        return ((TextView) docs.findViewById(R.id.tv_paging)).getText().toString();
    }

    /** Long press on the front view of a laid-out row. */
    private void longPress(ListView list, int position) throws InterruptedException {
        // Unlike row(), a long press needs a real laid-out child, so this waits for layout and
        // maps adapter position to child index; with first visible position 0, position 2 is child
        // 2.
        app.await(() -> list.getChildCount() > position, 5000);
        list.getChildAt(position - list.getFirstVisiblePosition())
                .findViewById(R.id.incl_mylist_docs_item_front).performLongClick();
        app.idle();
    }

    /** Records the action mode the activity's window starts. */
    private static ActionMode[] watchActionMode(Activity activity) {
        // Wraps the window callback in a proxy that records the mode passed to onActionModeStarted
        // and forwards every call to the original callback.
        Window window = activity.getWindow();
        Window.Callback target = window.getCallback();
        // A one-element array so the lambda can store the mode and the caller can read it later.
        ActionMode[] mode = new ActionMode[1];
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActionModeStarted")) {
                        mode[0] = (ActionMode) args[0];
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the original callback's own exception instead of the reflection
                        // wrapper.
                        throw e.getCause();
                    }
                }));
        return mode;
    }

    /** Types into the shown edit box dialog and presses its confirm button. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Presses the positive button of the latest dialog, then idles so its effects are handled
        // before the next step.
        app.idle();
    }

    private static Map<String, List<Integer>> serverLists() {
        // The user's lists on the RS domain, keyed by title, each with its document ids.
        return LexServer.lists("RS", USER);
    }

    /**
     * range(1001, 3) gives 1001, 1002, 1003.
     */
    private static int[] range(int first, int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    /** Makes a list on the stand-in server, as the user, holding the documents; returns its id. */
    private static int newList(String title, int... documents) throws Exception {
        // PUT with form t=title creates the list. The regex keeps the digits after an "id": key;
        // the leading .* is greedy, so with several ids it takes the last. A response with no such
        // key makes parseInt throw.
        int id = Integer.parseInt(rest("PUT", "/mylist", "t=" + title).replaceAll(".*\"id\":(\\d+).*", "$1"));
        if (documents.length > 0) {
            StringBuilder ids = new StringBuilder();
            for (int d : documents) {
                // Builds a form such as ids=1001&ids=1002&lids=7, adding every document to the new
                // list in one POST.
                ids.append("ids=").append(d).append('&');
            }
            rest("POST", "/document", ids + "lids=" + id);
        }
        return id;
    }

    private static int favourites() throws Exception {
        // Finds the id directly followed by the title Omiljeni in the GET /mylist JSON.
        return Integer.parseInt(rest("GET", "/mylist", null).replaceAll(".*\"id\":(\\d+),\"title\":\"Omiljeni\".*", "$1"));
    }

    private static String rest(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://server-rs.example:8080/webservice/lexsecure/rest" + path).openConnection();
        c.setRequestMethod(method);
        // Basic auth as USER with PASSWORD, Base64 of the two joined by a colon in UTF-8.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // A body is sent only when a form is given, so GET and the bodiless POST send none.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        // The \A delimiter makes the whole stream one token, and an empty body returns an empty
        // string.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
