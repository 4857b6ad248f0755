/*
 * Robolectric tests that log into the app against a local LexServer and check the navigation
 * drawer and the options menu shared by the drawer screens. Each test gets a signed-in screen from
 * AppDriver, then taps drawer rows or menu items and checks the activity, browser or chooser
 * intent, dialog or preference change that follows. The helpers read the drawer's adapter to find
 * rows by item. Started intents are read from the application shadow's queue, and each read takes
 * one intent off it. The server is started before each test, and one test stops it to reach the
 * offline path.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.utils.NavigationDrawerItem;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.fcm.LexInstanceIdService;
import rs.paragraf.android.paragraflex.ui.DocumentActivity;
import rs.paragraf.android.paragraflex.ui.InfoActivity;
import rs.paragraf.android.paragraflex.ui.LastUpdatedActivity;
import rs.paragraf.android.paragraflex.ui.LastUsedActivity;
import rs.paragraf.android.paragraflex.ui.MyListActivity;
import rs.paragraf.android.paragraflex.ui.NewsActivity;
import rs.paragraf.android.paragraflex.ui.SearchActivity;
import rs.paragraf.android.paragraflex.ui.SearchResultsActivity;
import rs.paragraf.android.paragraflex.ui.SettingsActivity;

/** The navigation drawer and the common menu of the drawer screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Account used by every login in this file; the contact tests also expect this address,
     * URL-encoded, in the form link.
     */
    private static final String USER = "pretplatnik@primer.rs";
    private static final String PASSWORD = "lozinka123";

    /** The drawer items below the domains, the same on every domain. */
    private static final List<NavigationDrawerItem> SITE_ITEMS = Arrays.asList(NavigationDrawerItem.NAV_SEARCH,
            NavigationDrawerItem.NAV_LAST_UPDATED, NavigationDrawerItem.NAV_LAST_USED, NavigationDrawerItem.NAV_MYLIST,
            NavigationDrawerItem.NAV_NEWS, NavigationDrawerItem.NAV_CONF, NavigationDrawerItem.NAV_PRINT,
            NavigationDrawerItem.NAV_ADDRESSES, NavigationDrawerItem.NAV_NWD, NavigationDrawerItem.NAV_SITE);

    /**
     * JUnit builds a new test instance per test, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        // Runs before every test, so each test starts with the server up;
        // contactFormOpensEmptyWhenTheServerIsUnreachable stops it part way through.
        LexServer.start();
    }

    /** Taps the action bar's home icon and lets the drawer animate to rest. */
    private void home(Activity activity) {
        // The first tap opens the drawer and a second tap closes it, as
        // homeIconTogglesDrawerAndHidesKeyboard checks.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Each step runs the main looper for 16 ms and then draws the window, so the drawer's
        // slide can move on frame by frame; 60 steps give about 960 ms of simulated time.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static ListView drawer(Activity activity) {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    /**
     * Reads rows by adapter position, so list index i is drawer row i; each adapter item must be a
     * NavigationDrawerItem or the cast fails.
     */
    private static List<NavigationDrawerItem> drawerItems(Activity activity) {
        ListView list = drawer(activity);
        List<NavigationDrawerItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((NavigationDrawerItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** Taps the drawer row of the item. */
    private static void select(Activity activity, NavigationDrawerItem item) {
        ListView list = drawer(activity);
        // The item must be in the drawer, because its list index is used as the row position.
        int position = drawerItems(activity).indexOf(item);
        // A real row view is built so the click reaches the list's item click listener as a user
        // tap would; the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The next activity the app starts, without starting it (a browser, a share sheet). */
    private Intent started() {
        // Idling first lets queued main-thread work run and start its activity. Reading the next
        // started activity removes it from the queue, so two calls never return the same intent,
        // and the result is null when nothing was started.
        app.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity the app starts, waiting for it (after a server reply). */
    private Intent awaitStarted() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it took off the queue while polling,
        // since a lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        // The condition both reads and tests the queue, so the first intent found ends the wait;
        // if none shows up within the 10000 limit, started[0] stays null.
        app.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                10000);
        return started[0];
    }

    private static void assertBrowser(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Compares parsed Uri values, so the expected string must match the started intent's data
        // exactly.
        assertEquals(Uri.parse(url), intent.getData());
    }

    /** Makes started activities resolve like on a device that has only a web browser. */
    private static void browserOnly() {
        // With activity checking on, a start that no registered activity resolves throws instead
        // of being queued.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The filter accepts only ACTION_VIEW on http and https with the DEFAULT and BROWSABLE
        // categories, so a market: link finds no handler.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void homeIconTogglesDrawerAndHidesKeyboard() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        EditText title = (EditText) search.findViewById(R.id.et_act_search_doc_title);
        title.requestFocus();
        // Robolectric does not track focus on its own, so the focused view is set on the shadow
        // for the app to find when it hides the keyboard.
        shadowOf(search).setCurrentFocus(title);
        InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(title, 0);

        DrawerLayout layout = (DrawerLayout) search.findViewById(R.id.drawer_layout);
        home(search);
        // While the drawer is open the action bar shows the drawer prompt and the keyboard is
        // gone; closing it puts back the activity's own title.
        assertTrue(layout.isDrawerOpen(drawer(search)));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(search.getString(R.string.drawer_item_choice), search.getActionBar().getTitle());

        home(search);
        assertFalse(layout.isDrawerOpen(drawer(search)));
        assertEquals(search.getTitle(), search.getActionBar().getTitle());
    }

    @Test
    public void drawerOpensEachScreenInPlaceOfTheCurrentOne() throws Exception {
        Activity screen = app.loggedIn(USER, PASSWORD);
        List<NavigationDrawerItem> drawer = drawerItems(screen);
        // The first two rows are the two other domains, and the rest equal SITE_ITEMS.
        assertEquals(Arrays.asList(NavigationDrawerItem.NAV_DOMAIN_ME, NavigationDrawerItem.NAV_DOMAIN_BA), drawer.subList(0, 2));
        assertEquals(SITE_ITEMS, drawer.subList(2, drawer.size()));

        NavigationDrawerItem[] items = {NavigationDrawerItem.NAV_LAST_UPDATED, NavigationDrawerItem.NAV_LAST_USED,
                NavigationDrawerItem.NAV_MYLIST, NavigationDrawerItem.NAV_NEWS, NavigationDrawerItem.NAV_SEARCH};
        Class<?>[] screens = {LastUpdatedActivity.class, LastUsedActivity.class, MyListActivity.class,
                NewsActivity.class, SearchActivity.class};
        // Each pick finishes the current screen, and the new screen becomes the one whose drawer
        // the next pick taps. The last pick leads back to SearchActivity.
        for (int i = 0; i < items.length; i++) {
            select(screen, items[i]);
            assertTrue(screen.isFinishing());
            // Waits up to 5000 for the next started activity and uses it as the current screen.
            screen = app.next(5000);
            assertEquals(screens[i], screen.getClass());
        }
    }

    @Test
    public void drawerOpensWebPagesInTheBrowser() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        NavigationDrawerItem[] items = {NavigationDrawerItem.NAV_CONF, NavigationDrawerItem.NAV_PRINT,
                NavigationDrawerItem.NAV_ADDRESSES, NavigationDrawerItem.NAV_NWD, NavigationDrawerItem.NAV_SITE};
        int[] urls = {R.string.url_conf, R.string.url_print, R.string.url_address, R.string.url_nwd, R.string.url_site};
        // Drawer web links leave the current screen open and start a BROWSABLE view intent to the
        // URL held in each string resource.
        for (int i = 0; i < items.length; i++) {
            select(search, items[i]);
            Intent browser = started();
            assertBrowser(search.getString(urls[i]), browser);
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        assertFalse(search.isFinishing());
    }

    @Test
    public void drawerOfMontenegroAndBosniaOffersTheOtherDomainsAndNewsOnTheSite() throws Exception {
        // The domain is chosen before logging in, so the drawer is built for that domain.
        Preferences.setServerDomain(ServerEndpoint.ME);
        Activity search = app.loggedIn(USER, PASSWORD);
        List<NavigationDrawerItem> drawer = drawerItems(search);
        assertEquals(Arrays.asList(NavigationDrawerItem.NAV_DOMAIN_BA, NavigationDrawerItem.NAV_DOMAIN_RS), drawer.subList(0, 2));
        assertEquals(SITE_ITEMS, drawer.subList(2, drawer.size()));
        // On this domain the news row starts a browser on the domain's own site, not NewsActivity,
        // and the search screen stays open.
        select(search, NavigationDrawerItem.NAV_NEWS);
        assertBrowser("http://www-me.example/vesti", started());
        assertFalse(search.isFinishing());

        // The first screen is finished before the domain changes, and the second login builds a
        // new screen with the new drawer.
        search.finish();
        Preferences.setServerDomain(ServerEndpoint.BA);
        search = app.loggedIn(USER, PASSWORD);
        drawer = drawerItems(search);
        assertEquals(Arrays.asList(NavigationDrawerItem.NAV_DOMAIN_RS, NavigationDrawerItem.NAV_DOMAIN_ME), drawer.subList(0, 2));
        assertEquals(SITE_ITEMS, drawer.subList(2, drawer.size()));
        select(search, NavigationDrawerItem.NAV_NEWS);
        assertBrowser("http://www-ba.example/vesti", started());
    }

    @Test
    public void cyrillicToggleTransliteratesListsAndDocuments() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        select(search, NavigationDrawerItem.NAV_LAST_UPDATED);
        Activity last = app.next(5000);
        ListView list = (ListView) last.findViewById(R.id.lv_act_search_results_docs);
        // Waits up to 10000 until the server's list has at least one row; the toggle is checked
        // against row 0.
        app.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);

        app.menu(last, R.id.i_menu_letter);
        // The first toggle asks for confirmation with a dialog; the setting changes only after the
        // positive button.
        assertEquals(last.getString(R.string.remark_letter), app.dialogMessage(5000));
        assertFalse(Preferences.getCyr());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(Preferences.getCyr());
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_list_row_doc_title);
        // The title may contain no Latin letters and must have at least one character in the
        // Cyrillic block, so a title without letters fails. The title is also passed as the
        // failure message.
        assertTrue(title.getText().toString(), title.getText().toString().matches("[^A-Za-z]*[Ѐ-ӿ][^A-Za-z]*"));

        list.performItemClick(null, 0, 0);
        Activity document = app.next(5000);
        assertEquals(DocumentActivity.class, document.getClass());
        WebView text = (WebView) document.findViewById(R.id.wv_fragment_document_text);
        // The document loads its text after a reply, so the test waits for the first URL before
        // checking the /cyr/ path.
        app.await(() -> shadowOf(text).getLastLoadedUrl() != null, 10000);
        assertTrue(shadowOf(text).getLastLoadedUrl(), shadowOf(text).getLastLoadedUrl().contains("/cyr/"));

        // Clearing the dialog record means a null latest dialog proves that toggling from a
        // document shows none.
        ShadowDialog.reset();
        app.menu(document, R.id.i_menu_letter);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Preferences.getCyr());
        // Toggling back turns Cyrillic off and reloads the document from the /lat/ path.
        assertTrue(shadowOf(text).getLastLoadedUrl(), shadowOf(text).getLastLoadedUrl().contains("/lat/"));
    }

    @Test
    public void pageSizeChosenInSettingsAppliesToTheNextSearch() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        app.menu(search, R.id.i_menu_settings);
        PreferenceActivity settings = (PreferenceActivity) app.next(5000);
        assertEquals(SettingsActivity.class, settings.getClass());

        ListView preferences = settings.getListView();
        // Taps the first preference row, then the first choice in the list dialog it opens; the
        // later assertions expect that choice to give 10 rows a page.
        preferences.performItemClick(preferences.getAdapter().getView(0, null, preferences), 0, 0);
        ListView choices = ((AlertDialog) app.dialog(5000)).getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        // Idling lets the choice be saved before the settings screen is finished and the search
        // starts.
        app.idle();
        settings.finish();

        app.menu(search, R.id.i_menu_search);
        Activity results = app.next(10000);
        assertEquals(SearchResultsActivity.class, results.getClass());
        ListView docs = (ListView) results.findViewById(R.id.lv_act_search_results_docs);
        assertEquals(10, docs.getAdapter().getCount());
        // With 10 rows a page the counter reads "1-10/" followed by the total.
        assertTrue(((TextView) results.findViewById(R.id.tv_paging)).getText().toString().startsWith("1-10/"));
    }

    @Test
    public void pageSizeHoldsWhenTheAppStoresAnotherValue() throws Exception {
        // Page size "2" is set before login, so the list later shows 2 of the 4 documents per
        // page: "1-2/4".
        AppDriver.pageSize("2");
        Activity search = app.loggedIn(USER, PASSWORD);
        select(search, NavigationDrawerItem.NAV_LAST_UPDATED);
        Activity last = app.next(10000);
        TextView paging = (TextView) last.findViewById(R.id.tv_paging);
        app.await(() -> paging.getText().toString().equals("1-2/4"), 10000);

        // a push token refresh stores the token in the app's own preferences
        Robolectric.buildService(LexInstanceIdService.class).create().startCommand(0, 1);
        last.findViewById(R.id.ib_paging_next).performClick();
        app.await(() -> paging.getText().toString().equals("3-4/4"), 10000);
    }

    @Test
    public void colourLegendOpensInTheBrowser() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        app.menu(search, R.id.i_menu_colors);
        // The colour legend link goes straight to the browser with no server call, so started() is
        // enough.
        assertBrowser(search.getString(R.string.url_color), started());
    }

    @Test
    public void helpShowsTheHelpPageInADialog() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        app.menu(search, R.id.i_menu_help);
        Dialog help = app.dialog(5000);
        // The dialog's content view is the WebView, and it must have loaded the help URL.
        WebView page = (WebView) shadowOf((AlertDialog) help).getView();
        assertEquals(search.getString(R.string.url_help), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void contactFormIsFilledFromTheAccount() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        app.menu(search, R.id.i_menu_contact);
        // The form link is built from account data in a server reply, so the test waits for the
        // intent.
        Intent browser = awaitStarted();
        // The form string takes three values in this order: address, phone and name, each
        // URL-encoded.
        assertBrowser(String.format(search.getString(R.string.url_contact), Uri.encode(USER),
                Uri.encode("+381 11 123 4567"), Uri.encode("Petar Petrović")), browser);
    }

    @Test
    public void contactFormLeavesOutASocialNetworkAddress() throws Exception {
        // The property must be set before the social button is tapped, and it is cleared right
        // after so later tests do not see it.
        System.setProperty("stub.facebook.account", "789;Ana Anić;ana@facebook.com");
        app.launch();
        app.next(30000).findViewById(R.id.ib_social_fb).performClick();
        System.clearProperty("stub.facebook.account");
        Activity search = app.next(10000);
        app.menu(search, R.id.i_menu_contact);
        Intent browser = awaitStarted();
        // For this account the link carries an empty address, "-" as the phone and the account
        // name.
        assertBrowser(String.format(search.getString(R.string.url_contact), "", "-", Uri.encode("Ana Anić")),
                browser);
    }

    @Test
    public void contactFormOpensEmptyWhenTheServerIsUnreachable() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        // The server stops after login, so the account lookup fails, and the form link still opens
        // with all three values empty.
        LexServer.stop();
        app.menu(search, R.id.i_menu_contact);
        Intent browser = awaitStarted();
        assertBrowser(String.format(search.getString(R.string.url_contact), "", "", ""), browser);
    }

    @Test
    public void shareOffersTheAppText() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        app.menu(search, R.id.i_menu_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(search.getString(R.string.share_app), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the real ACTION_SEND intent, which carries the plain-text share
        // message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(search.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPage() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        // With only a browser installed, the market: intent cannot resolve, so the app opens the
        // store's web page.
        browserOnly();
        app.menu(search, R.id.i_menu_rate);
        assertBrowser("http://play.google.com/store/apps/details?id=" + search.getPackageName(), started());

        // With checking off every start succeeds, so the market: link is the first intent tried
        // and is queued as is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        app.menu(search, R.id.i_menu_rate);
        assertBrowser("market://details?id=" + search.getPackageName(), started());
    }

    @Test
    public void aboutAppShowsVersionHistoryAndSocialLinks() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        app.menu(search, R.id.i_menu_about_app);
        Activity info = app.next(5000);
        assertEquals(InfoActivity.class, info.getClass());

        info.findViewById(R.id.b_version_history).performClick();
        String history = ((TextView) app.dialog(5000).findViewById(android.R.id.message)).getText().toString();
        // The history text must contain the changelog line for version "1.0".
        assertTrue(history, history.contains(info.getString(R.string.changelog_version, "1.0")));
        ShadowDialog.getLatestDialog().dismiss();

        info.findViewById(R.id.iv_act_info_twitter).performClick();
        assertBrowser(info.getString(R.string.url_info_twitter), started());
        info.findViewById(R.id.iv_act_info_facebook).performClick();
        assertBrowser(info.getString(R.string.url_info_facebook), started());

        // With checking on and no browser registered, the link cannot start, and the app shows the
        // error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        info.findViewById(R.id.iv_act_info_youtube).performClick();
        assertEquals(info.getString(R.string.error_intent_start_page), ShadowToast.getTextOfLatestToast());
        // Checking is turned off again so the home tap below starts its activity normally.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        shadowOf(info).clickMenuItem(android.R.id.home);
        Intent back = started();
        assertEquals(SearchActivity.class.getName(), back.getComponent().getClassName());
        // Going up starts SearchActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the info
        // screen.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(info.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingAndOffersRating() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        search.onBackPressed();
        AlertDialog exit = (AlertDialog) app.dialog(5000);
        // The exit dialog holds the banner WebView as well as its three buttons.
        assertNotNull(exit.findViewById(R.id.wv_banner));
        // Negative keeps the app open, neutral opens the store's market: link and stays, and
        // positive finishes the search screen.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertFalse(search.isFinishing());

        search.onBackPressed();
        exit = (AlertDialog) app.dialog(5000);
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertBrowser("market://details?id=" + search.getPackageName(), started());
        assertFalse(search.isFinishing());

        search.onBackPressed();
        ((AlertDialog) app.dialog(5000)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(search.isFinishing());
    }
}
