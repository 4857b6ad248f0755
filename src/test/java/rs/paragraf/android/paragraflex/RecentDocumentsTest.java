/*
 * Robolectric tests of the drawer's three document screens (last updated, news and last used), run
 * against a LexServer started before each test. Each test logs in through AppDriver with a page
 * size, taps a drawer row and takes the screen that tap starts from app.next. Because lists load
 * asynchronously, assertions on a list go through shows, which waits until the paging label and
 * the row ids both match. Sort and date-filter menu items, row taps and recent-period items then
 * change what is listed. accessed rewrites a document's access time in the local DocumentDao,
 * which lets the last-used period filter be checked without waiting real days.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.utils.NavigationDrawerItem;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;
import rs.paragraf.android.paragraflex.ui.DocumentActivity;
import rs.paragraf.android.paragraflex.ui.LastUpdatedActivity;
import rs.paragraf.android.paragraflex.ui.LastUsedActivity;
import rs.paragraf.android.paragraflex.ui.NewsActivity;

/** The drawer's document lists: last updated, news and last used. */
@RunWith(RobolectricTestRunner.class)
public class RecentDocumentsTest {

    /**
     * JUnit builds a new instance of the class for each test, so each test gets its own driver and
     * no driver state carries over between tests.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        // Runs before each test, so every login and list load in a test has a server to answer it.
        LexServer.start();
    }

    /** Logs in with the page size of the settings and opens a drawer screen. */
    private Activity open(String pageSize, NavigationDrawerItem item) throws Exception {
        // The page size is set before logging in, so the list screen already uses it for its first
        // load. With "2", the four documents of the latest day show as the pages 1-2/4 and 3-4/4.
        AppDriver.pageSize(pageSize);
        // The login returns the search screen, and the drawer is opened from there.
        Activity search = app.loggedIn("pretplatnik@primer.rs", "lozinka123");
        return drawer(search, item);
    }

    /** Taps the drawer row of the item. */
    private static void tap(Activity activity, NavigationDrawerItem item) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();
        // Scans every row instead of assuming a position, so a change in the drawer's order does
        // not break the helper. Rows are compared by reference to the item, and if no row matches,
        // nothing is clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                // The row view is built fresh from the adapter, and the position is passed as both
                // position and id, as a real tap on that row would report them.
                drawer.performItemClick(adapter.getView(i, null, drawer), i, i);
            }
        }
    }

    private Activity drawer(Activity activity, NavigationDrawerItem item) throws Exception {
        tap(activity, item);
        // The screen that the drawer row starts is what the caller gets back, and tests assert its
        // class.
        return app.next(10000);
    }

    private static String paging(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_paging)).getText().toString();
    }

    /** Waits until the list shows the page. */
    private void shows(Activity activity, String paging, Integer... ids) throws InterruptedException {
        // Both conditions must hold at the same moment: the paging label alone can already read
        // the expected value while the rows are still from the old page. Order matters, because
        // the ids are compared as a list, e.g. shows(a, "1-2/4", 1302, 1301).
        app.await(() -> paging(activity).equals(paging) && AppDriver.ids(activity).equals(Arrays.asList(ids)), 10000);
    }

    private void pickDate(Activity activity, int year, int month, int day) {
        app.menu(activity, R.id.i_menu_filter_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 3 (March) is passed as 2.
        picker.getDatePicker().updateDate(year, month - 1, day);
        // Pressing the positive button applies the date, and the idle lets the filtered reload
        // start before the caller waits on the result.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** Opens the list's row as a tap does; the document screen opens. */
    private void openRow(Activity activity, int position) throws Exception {
        ListView list = AppDriver.list(activity);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Every row open must start the document screen; a tap that started nothing, or started
        // something else, fails here.
        assertEquals(DocumentActivity.class, app.next(10000).getClass());
    }

    /** Taps the action bar's home icon (which opens or closes the drawer) and lets the drawer come to rest. */
    private static void home(Activity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The off-screen 480x800 canvas gives the decor view something to draw on, so the drawer's
        // slide can progress frame by frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each is about 960 ms of looper time, which lets the drawer finish
        // opening or closing.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The title the action bar shows. */
    private static String title(Activity activity) {
        // The cast is needed because the title comes from the support action bar of the screen's
        // activity base class.
        return ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle().toString();
    }

    private static void accessed(Activity activity, int id, long daysAgo) {
        // Writes straight into the local database: DATEACCESSED becomes now minus daysAgo days.
        // For example, 5 days is now minus 432,000,000 ms. The DAO is closed again right after the
        // update.
        DocumentDao dao = new DocumentDao(activity);
        dao.open();
        dao.updateDocument(id, DocumentDao.Key.DATEACCESSED,
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        dao.close();
    }

    @Test
    public void lastUpdatedListsTheLatestDayPageByPage() throws Exception {
        // With page size "2", the latest day's four documents split into two pages, and on the
        // first page the previous button is disabled.
        Activity last = open("2", NavigationDrawerItem.NAV_LAST_UPDATED);
        assertEquals(LastUpdatedActivity.class, last.getClass());
        shows(last, "1-2/4", 1302, 1301);
        assertFalse(last.findViewById(R.id.ib_paging_prev).isEnabled());

        last.findViewById(R.id.ib_paging_next).performClick();
        shows(last, "3-4/4", 1204, 1026);
        // On the last page the last-page button is disabled, and the first-page button jumps
        // straight back to 1-2/4.
        assertFalse(last.findViewById(R.id.ib_paging_last).isEnabled());
        last.findViewById(R.id.ib_paging_first).performClick();
        shows(last, "1-2/4", 1302, 1301);
    }

    @Test
    public void lastUpdatedSortsAndFiltersByDate() throws Exception {
        Activity last = open("2", NavigationDrawerItem.NAV_LAST_UPDATED);
        shows(last, "1-2/4", 1302, 1301);
        last.findViewById(R.id.ib_paging_next).performClick();
        shows(last, "3-4/4", 1204, 1026);

        // Sorting by title restarts at the first page, even though the list was on page two, and
        // reorders the rows.
        app.menu(last, R.id.action_item_sort_by_title_search_results);
        shows(last, "1-2/4", 1026, 1302);

        // Picking 4 March 2024 narrows the list to that day's two documents, which fit on one
        // page: 1-2/2.
        pickDate(last, 2024, 3, 4);
        shows(last, "1-2/2", 1303, 1304);

        // A date with no documents shows an error, and the previously filtered rows stay on
        // screen.
        pickDate(last, 2024, 3, 3);
        assertEquals(last.getString(R.string.error_no_results_on_date), app.dialogMessage(10000));
        assertEquals(Arrays.asList(1303, 1304), AppDriver.ids(last));
        // the rows on screen still answer for themselves
        ListView list = AppDriver.list(last);
        // A row of the kept list still shows its full title in a dialog when tapped, so the list
        // is still working after the failed filter.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tv_doc_item_title).performClick();
        assertEquals(((DocumentBean) list.getAdapter().getItem(1)).getTitle(), app.dialogMessage(5000));
    }

    @Test
    public void newsShowsTheNewsOfTheDayWithSortAndDateFilter() throws Exception {
        // Page size "1" puts one news item on each page, so two items give 1-1/2 and 2-2/2.
        Activity news = open("1", NavigationDrawerItem.NAV_NEWS);
        assertEquals(NewsActivity.class, news.getClass());
        shows(news, "1-1/2", 1302);
        news.findViewById(R.id.ib_paging_next).performClick();
        shows(news, "2-2/2", 1301);

        // Descending title order reverses the two items and restarts at page one.
        app.menu(news, R.id.action_item_sort_by_title_desc_search_results);
        shows(news, "1-1/2", 1301);
        news.findViewById(R.id.ib_paging_next).performClick();
        shows(news, "2-2/2", 1302);

        // Filtering by 1 March 2024 restarts at page one with that day's news.
        pickDate(news, 2024, 3, 1);
        shows(news, "1-1/2", 1305);
    }

    @Test
    public void lastUsedListsOpenedDocumentsNewestFirst() throws Exception {
        // Page size "25" fits all four documents on one page.
        Activity last = open("25", NavigationDrawerItem.NAV_LAST_UPDATED);
        shows(last, "1-4/4", 1302, 1301, 1204, 1026);
        // Opens 1204, then 1302, then 1204 again.
        openRow(last, 2);
        openRow(last, 0);
        openRow(last, 2);

        Activity used = drawer(last, NavigationDrawerItem.NAV_LAST_USED);
        assertEquals(LastUsedActivity.class, used.getClass());
        // The last-used list shows the newest access first, and it lists the document opened twice
        // only once: 1204 (opened last), then 1302.
        assertEquals(Arrays.asList(1204, 1302), AppDriver.ids(used));
        // The expected title is recent_used filled in with the label of the one-day period, which
        // is the period the screen starts with.
        String period = used.getString(R.string.recent_used, used.getString(R.string.label_action_recent_1));
        assertEquals(period, title(used));
        // Two home taps open the drawer and close it again; afterwards the action bar must still
        // show the period title.
        home(used);
        home(used);
        assertEquals(period, title(used));

        ListView list = AppDriver.list(used);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity document = app.next(10000);
        // Tapping row 1 opens 1302, and the document travels to the new screen as the DocumentBean
        // intent extra "document".
        assertEquals(1302, ((DocumentBean) document.getIntent().getSerializableExtra("document")).getId());
    }

    @Test
    public void lastUsedShowsOnlyTheChosenPeriod() throws Exception {
        Activity last = open("25", NavigationDrawerItem.NAV_LAST_UPDATED);
        shows(last, "1-4/4", 1302, 1301, 1204, 1026);
        // Opens 1026 and then back-dates its access to five days ago. As a result, the starting
        // period shows no rows, the seven-day period shows 1026, and the three-day period drops it
        // again.
        openRow(last, 3);
        accessed(last, 1026, 5);

        Activity used = drawer(last, NavigationDrawerItem.NAV_LAST_USED);
        assertEquals(Arrays.asList(), AppDriver.ids(used));
        app.menu(used, R.id.action_item_recent_7);
        assertEquals(Arrays.asList(1026), AppDriver.ids(used));
        assertEquals(used.getString(R.string.recent_used, used.getString(R.string.label_action_recent_7)),
                title(used));
        app.menu(used, R.id.action_item_recent_3);
        assertEquals(Arrays.asList(), AppDriver.ids(used));
    }

    @Test
    public void refusedNewListIsReportedOnEachList() throws Exception {
        Activity last = open("25", NavigationDrawerItem.NAV_LAST_UPDATED);
        shows(last, "1-4/4", 1302, 1301, 1204, 1026);
        // Each drawer screen is checked in turn. Document 1302 is opened first so that the
        // last-used screen has one row when its turn comes.
        app.refusedNewList(last);
        openRow(last, 0);

        Activity news = drawer(last, NavigationDrawerItem.NAV_NEWS);
        shows(news, "1-2/2", 1302, 1301);
        app.refusedNewList(news);

        Activity used = drawer(news, NavigationDrawerItem.NAV_LAST_USED);
        assertEquals(Arrays.asList(1302), AppDriver.ids(used));
        app.refusedNewList(used);
    }
}
