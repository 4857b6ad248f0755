/*
 * Drives the app under Robolectric through AppDriver against LexServer, which server() starts
 * before every test. The tests cover the version dialogs shown after login, the first-run change
 * log, and banner pages chosen by server domain and screen zone. They also cover a push message
 * becoming a notification whose tap opens a web page, the FCM token reaching the server before and
 * after login, and the order of analytics start and stop calls. Helpers read a dialog's message,
 * take the next started intent without launching it, click drawer items by identity, and compare a
 * banner WebView's last load with its asset file. Waits use app.next, app.dialog and app.await
 * with millisecond timeouts.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.utils.NavigationDrawerItem;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.fcm.LexInstanceIdService;
import rs.paragraf.android.paragraflex.fcm.LexMessagingService;
import rs.paragraf.android.paragraflex.ui.BannerFragment;
import rs.paragraf.android.paragraflex.ui.LexActivity;
import rs.paragraf.android.paragraflex.ui.SearchActivity;
import rs.paragraf.android.paragraflex.ui.WebResourceActivity;

/**
 * What the home screen checks after login, the banners, push messages, the push token and the
 * analytics calls, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAndPushTest {

    /**
     * Account most tests log in with; the token tests also look the stored token up on the server
     * under this name.
     */
    private static final String USER = "pretplatnik@primer.rs";
    private static final String PASSWORD = "lozinka123";

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own driver and
     * no driver state carries over.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        // Runs before each test, so tests that change versions or the domain do so on an already
        // running server.
        LexServer.start();
    }

    /**
     * Reads the platform message view, so it only works on dialogs that have one; for any other
     * dialog findViewById returns null and this throws NullPointerException.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The next activity the app starts, without starting it (a browser). */
    private Intent started() {
        // Idles first so a startActivity posted by a click is recorded. getNextStartedActivity
        // removes the intent it returns, so a second call gives the following intent or null.
        app.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void select(Activity activity, NavigationDrawerItem item) {
        // Items are matched by reference against the adapter's own objects. performItemClick goes
        // through the list's item-click listener, as a tap would.
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails the test instead of silently doing nothing when the drawer lacks the item.
        throw new AssertionError(item + " is not in the drawer");
    }

    /** The banner page of a zone as BannerFragment reads it from the assets. */
    private static String bannerPage(String domain, String zone) throws Exception {
        // readLine drops line endings and none are added back, so a file holding a, a line break,
        // then b yields "ab".
        StringBuilder page = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication()
                .getAssets().open("banner-" + domain + "/" + zone + ".htm")))) {
            for (String line; (line = in.readLine()) != null; ) {
                page.append(line);
            }
        }
        return page.toString();
    }

    private static void assertBanner(String domain, String zone, View root) throws Exception {
        // Only the last loadDataWithBaseURL call is checked, so earlier loads on the same WebView
        // do not count.
        ShadowWebView banner = shadowOf((WebView) root.findViewById(R.id.wv_banner));
        assertEquals("http://banners.example/banner/", banner.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(bannerPage(domain, zone), banner.getLastLoadDataWithBaseURL().data);
    }

    /** Lets the activity go through onPause and onStop, as when another screen covers it. */
    private static void stop(Activity activity) {
        // Pause then stop, in the platform's order; the analytics test calls this on the old
        // screen only after the new one has started.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity);
    }

    @Test
    public void unsupportedVersionMustBeUpdatedBeforeUse() throws Exception {
        // With both values at 2.0 the test expects the non-cancelable force_version dialog. In
        // newerVersionIsOfferedForDownload, 1.1 and 1.0 give the new_version offer instead.
        LexServer.appVersions("2.0", "2.0");
        Activity search = app.loggedIn(USER, PASSWORD);
        Dialog update = app.dialog(5000);
        assertEquals(search.getString(R.string.force_version), message(update));
        // The dialog can't be cancelled, so Back does not get past the forced update.
        assertFalse(shadowOf(update).isCancelable());

        // With checkActivities on, starting an activity that no registered activity resolves
        // throws, so the browser registered below is what lets the store link start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Registers a browser for VIEW intents with the https scheme and the DEFAULT and BROWSABLE
        // categories, which is the shape of the link the update button sends.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        shadowOf(search.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(search.getPackageManager()).addIntentFilterForActivity(browser, web);
        ((AlertDialog) update).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The forced update sends an https store page, while the optional offer below sends a
        // market link.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=rs.paragraf.android.paragraflex"),
                started().getData());
        // The search screen finishes after handing the user to the store.
        assertTrue(search.isFinishing());
    }

    @Test
    public void newerVersionIsOfferedForDownload() throws Exception {
        LexServer.appVersions("1.1", "1.0");
        Activity search = app.loggedIn(USER, PASSWORD);
        Dialog offer = app.dialog(5000);
        assertEquals(search.getString(R.string.new_version), message(offer));
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The optional update uses the market scheme rather than the https page of the forced one.
        assertEquals(Uri.parse("market://details?id=rs.paragraf.android.paragraflex"), started().getData());
        assertTrue(search.isFinishing());
    }

    @Test
    public void changeLogIsShownOnTheFirstRunOnly() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        Dialog changes = app.dialog(5000);
        // The message is also the assertion's text, so a failure prints what the dialog actually
        // said.
        assertTrue(message(changes), message(changes).contains(search.getString(R.string.changelog_version, "1.0")));
        changes.dismiss();
        search.finish();

        // Clears the record of shown dialogs so the loop below sees only the second login's
        // dialogs.
        ShadowDialog.reset();
        search = app.loggedIn(USER, PASSWORD);
        // The second login still lands on search, so the loop checks the screen where the change
        // log appeared before.
        assertEquals(SearchActivity.class, search.getClass());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) shown.findViewById(android.R.id.message);
            // Dialogs without a platform message view are skipped instead of failing on null.
            assertFalse(text != null && text.getText().toString().contains(search.getString(R.string.changelog_version, "1.0")));
        }
    }

    @Test
    public void bannerShowsWhenItsPageReportsContentAndCloses() throws Exception {
        Activity search = app.loggedIn(USER, PASSWORD);
        View banner = search.findViewById(R.id.fl_banner);
        // The page is loaded at once, but its strip stays GONE until the page reports content.
        assertBanner("rs", "search", banner);
        View strip = (View) banner.findViewById(R.id.wv_banner).getParent();
        assertEquals(View.GONE, strip.getVisibility());

        // The fragment registers itself as the JavaScript interface named JSI, so calling it here
        // plays the part of the page's script.
        BannerFragment jsi = (BannerFragment) shadowOf((WebView) banner.findViewById(R.id.wv_banner))
                .getJavascriptInterface("JSI");
        jsi.onBannerLoaded(true);
        // Lets work posted by the callback run before the visibility is read.
        app.idle();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The close button hides the strip again.
        banner.findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void everyZoneLoadsItsBannerOfTheDomain() throws Exception {
        // Set before login so every banner in this test comes from the banner-me asset folder.
        Preferences.setServerDomain(ServerEndpoint.ME);
        Activity screen = app.loggedIn(USER, PASSWORD);
        assertBanner("me", "search", screen.findViewById(R.id.fl_banner));

        // items and zones are paired by index: NAV_LAST_UPDATED goes with last, NAV_LAST_USED with
        // lastused, NAV_MYLIST with mylist.
        NavigationDrawerItem[] items = {NavigationDrawerItem.NAV_LAST_UPDATED, NavigationDrawerItem.NAV_LAST_USED,
                NavigationDrawerItem.NAV_MYLIST};
        String[] zones = {"last", "lastused", "mylist"};
        for (int i = 0; i < items.length; i++) {
            select(screen, items[i]);
            // Each newly opened screen replaces screen, so the next drawer click goes to the
            // screen now on top.
            screen = app.next(5000);
            app.idle();
            // Searches the whole window, since on these screens the banner view is looked up from
            // the decor view rather than a known container.
            assertBanner("me", zones[i], screen.getWindow().getDecorView());
        }
        // Back on the last screen shows an exit dialog that carries its own exit-zone banner.
        screen.onBackPressed();
        assertBanner("me", "exit", app.dialog(5000).getWindow().getDecorView());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Results load asynchronously, so the await holds the click until the adapter has at least
        // one row; clicking row 0 opens a document with its own zone.
        select(screen, NavigationDrawerItem.NAV_LAST_UPDATED);
        screen = app.next(5000);
        ListView docs = (ListView) screen.findViewById(R.id.lv_act_search_results_docs);
        app.await(() -> docs.getAdapter() != null && docs.getAdapter().getCount() > 0, 10000);
        docs.performItemClick(null, 0, 0);
        Activity document = app.next(5000);
        assertBanner("me", "document", document.findViewById(R.id.fl_banner));

        // Switching back to RS and logging in again checks that the news zone is read from the rs
        // assets.
        Preferences.setServerDomain(ServerEndpoint.RS);
        screen = app.loggedIn(USER, PASSWORD);
        select(screen, NavigationDrawerItem.NAV_NEWS);
        screen = app.next(5000);
        app.idle();
        assertBanner("rs", "news", screen.getWindow().getDecorView());
    }

    @Test
    public void pushMessageNotificationOpensItsPage() throws Exception {
        app.loggedIn(USER, PASSWORD);
        Context context = RuntimeEnvironment.getApplication();
        // The title, body and url extras are what the service reads; the test starts the service
        // with them directly, without delivery through FCM.
        Intent push = new Intent(context, LexMessagingService.class).putExtra("title", "Novi propis")
                .putExtra("body", "Objavljen je novi zakon.").putExtra("url", "http://www-rs.example/vesti/42");
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(LexMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification, so a duplicate post would fail here.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Novi propis", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Objavljen je novi zakon.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Starting the content intent's saved intent stands for the user's tap: it opens
        // LexActivity, which finishes and passes on to WebResourceActivity.
        Activity splash = app.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(LexActivity.class, splash.getClass());
        assertTrue(splash.isFinishing());
        Activity page = app.next(1000);
        assertEquals(WebResourceActivity.class, page.getClass());
        // The page screen shows the app name as its title, not the push title.
        assertEquals(page.getString(R.string.app_name), page.getActionBar().getTitle());
        WebView view = (WebView) page.findViewById(R.id.wv_fragment_document_text);
        assertEquals("http://www-rs.example/vesti/42", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void refreshedTokenIsSentToTheServer() throws Exception {
        app.loggedIn(USER, PASSWORD);
        // Starting the service makes it store a token in Preferences; the await then polls until
        // the server holds that same token for USER.
        Robolectric.buildService(LexInstanceIdService.class).create().startCommand(0, 1);
        String token = Preferences.getFcmId();
        assertNotNull(token);
        app.await(() -> token.equals(LexServer.fcmToken(USER)), 10000);
    }

    @Test
    public void tokenRefreshedBeforeLoginIsSentAfterLogin() throws Exception {
        // Nothing is stored, so the splash passes to the login screen; 30 seconds covers the
        // splash.
        app.launch();
        Activity login = app.next(30000);
        // The token is refreshed while logged out, and it must still reach the server once login
        // succeeds.
        Robolectric.buildService(LexInstanceIdService.class).create().startCommand(0, 1);
        String token = Preferences.getFcmId();
        assertNotNull(token);

        ((TextView) login.findViewById(R.id.et_act_login_username)).setText("srbija@primer.rs");
        ((TextView) login.findViewById(R.id.et_act_login_password)).setText("šifra123");
        login.findViewById(R.id.b_act_login).performClick();
        // Waits for the screen after login before polling the server for the token under the new
        // user.
        app.next(10000);
        app.await(() -> token.equals(LexServer.fcmToken("srbija@primer.rs")), 10000);
    }

    @Test
    public void analyticsSeesEveryScreenStartAndStop() throws Exception {
        // calls is a static list shared by all tests, so it is cleared first.
        EasyTracker.calls.clear();
        // Stored credentials make launch log in by itself, so the first app.next lands on search.
        Preferences.setUsername(USER);
        Preferences.setPassword(PASSWORD);
        Activity screen = app.launch();
        // null comes first because the splash moves on to search with no click; each later item is
        // clicked on the screen currently on top.
        for (NavigationDrawerItem item : new NavigationDrawerItem[]{null, NavigationDrawerItem.NAV_LAST_UPDATED,
                NavigationDrawerItem.NAV_LAST_USED, NavigationDrawerItem.NAV_MYLIST, NavigationDrawerItem.NAV_NEWS}) {
            if (item != null) {
                select(screen, item);
            }
            Activity next = app.next(30000);
            // The old screen is stopped only after the next one has started, which gives the start
            // of X followed by the stop of the previous screen.
            stop(screen);
            screen = next;
        }
        // The about screen is reached through the options menu rather than the drawer.
        app.menu(screen, R.id.i_menu_about_app);
        Activity info = app.next(5000);
        stop(screen);
        stop(info);

        // Fourteen calls: six starts from the splash to the info screen, each followed by the stop
        // of the screen it covered, plus the final stop of InfoActivity.
        assertEquals(Arrays.asList("start:LexActivity", "start:SearchActivity", "stop:LexActivity",
                "start:LastUpdatedActivity", "stop:SearchActivity", "start:LastUsedActivity", "stop:LastUpdatedActivity",
                "start:MyListActivity", "stop:LastUsedActivity", "start:NewsActivity", "stop:MyListActivity",
                "start:InfoActivity", "stop:NewsActivity", "stop:InfoActivity"), EasyTracker.calls);
    }
}
