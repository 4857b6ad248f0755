/*
 * Tests the document screen reached from search, against the local LexServer. They check which
 * tabs appear and which fragment each holds, the pages the tabs load with the session credentials,
 * find in the text, printing, and links that leave a page. browse() plays the network side of the
 * web engine: it fetches the last loaded URL, answers 401s through the app's WebViewClient and
 * keeps accepted credentials per host. engine() then swaps the WebView's provider for a proxy that
 * records find, findNext and print calls into the engine list. open() is static and takes the
 * driver as an argument, and it reaches a document by logging in, picking the type, searching the
 * title and clicking the hit with the wanted id.
 */
package rs.paragraf.android.paragraflex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.ui.DocumentActivity;
import rs.paragraf.android.paragraflex.ui.DocumentMetadataFragment;
import rs.paragraf.android.paragraflex.ui.DocumentRemarkFragment;
import rs.paragraf.android.paragraflex.ui.DocumentTextFragment;
import rs.paragraf.android.paragraflex.ui.RelationsListFragment;

/**
 * The document screen opened from search: its tabs and their pages, find in the text, print and
 * the star. Robolectric's web view loads nothing, so the tests play its engine: they fetch the page
 * it was told to load from the stand-in server and hand the Basic-auth challenge to the app's
 * WebViewClient, as WebView does.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /**
     * Account every test logs in with; LexServer.sessions() maps session usernames back to it.
     */
    private static final String USER = "pretplatnik@primer.rs";

    /**
     * Driver for login, menus, dialogs and main-looper waits.
     */
    private final AppDriver app = new AppDriver();

    /** What the app asked of the web engine, in order (find, next, print). */
    private final List<String> engine = new ArrayList<>();

    @Before
    public void server() {
        // Runs before each test, so every test searches and fetches pages against a running
        // server.
        LexServer.start();
    }

    /** Logs in, searches the title among documents of the type and opens the hit with that id. */
    static DocumentActivity open(AppDriver app, int type, String title, int id) throws Exception {
        Activity search = app.loggedIn(USER, "lozinka123");
        Spinner types = (Spinner) search.findViewById(R.id.sp_act_search_doc_type);
        // Selects the entry whose type id matches; with no match the selection is left untouched.
        for (int i = 0; i < types.getCount(); i++) {
            if (((DocumentTypes) types.getItemAtPosition(i)).getId() == type) {
                types.setSelection(i);
            }
        }
        app.idle();
        ((EditText) search.findViewById(R.id.et_act_search_doc_title)).setText(title);
        app.menu(search, R.id.i_menu_search);
        Activity results = app.next(10000);
        ListView list = (ListView) results.findViewById(R.id.lv_act_search_results_docs);
        // Clicks each hit with the wanted id; the cast below needs the screen that click starts to
        // be a DocumentActivity.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DocumentBean) list.getAdapter().getItem(i)).getId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return (DocumentActivity) app.next(10000);
    }

    private DocumentActivity open(int type, String title, int id) throws Exception {
        return open(app, type, title, id);
    }

    /** Selects a tab through the action bar's list navigation and returns its fragment. */
    private Fragment tab(DocumentActivity doc, int index) {
        // Selecting the navigation item drives the pager. The fragment is then found by the
        // android:switcher:<pager id>:<position> tag, the format FragmentPagerAdapter uses; the
        // result is null if no such fragment is attached.
        doc.getSupportActionBar().setSelectedNavigationItem(index);
        app.idle();
        return doc.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    private List<String> tabNames(DocumentActivity doc) {
        List<String> names = new ArrayList<>();
        // Reads the tab labels from the first visible Spinner in the window's view tree, using
        // each item's toString.
        SpinnerAdapter spinner = ((Spinner) find(doc.getWindow().getDecorView(), Spinner.class)).getAdapter();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItem(i).toString());
        }
        return names;
    }

    /**
     * Depth-first search for the first view of the type whose own visibility is VISIBLE. A hidden
     * match is skipped, but its children are still searched; the result is null when nothing
     * matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebView web(Fragment tab) {
        // Needs the tab's view to exist; returns the first visible WebView inside it.
        return (WebView) find(tab.getView(), WebView.class);
    }

    /** The credentials the client answered the last challenge with; "cancel" when it cancelled. */
    private String[] answer;

    /** Accepted credentials by host, sent again without a challenge, as WebView's auth cache does. */
    private final Map<String, String[]> authCache = new HashMap<>();

    /**
     * Plays the web engine for the page the web view was told to load: fetches it, passes each
     * 401 to the client's onReceivedHttpAuthRequest and retries with what the client answers, and
     * reports the page finished. Returns the HTML, or null when the client gave up.
     */
    private String browse(WebView web) throws Exception {
        // Only the URL the app last asked the web view to load drives the fetch.
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // onPageStarted comes first, as in a real load, and the looper runs its effects before the
        // fetch.
        client.onPageStarted(web, url, null);
        app.idle();
        String host = Uri.parse(url).getHost();
        // A host already answered for starts with those credentials and raises no challenge;
        // otherwise answer is null and the first request carries no Authorization header.
        answer = authCache.get(host);
        // At most three requests, the first plus up to two after challenges; leaving the loop
        // returns null.
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            if (answer != null) {
                // Basic scheme: base64 of user:password in UTF-8.
                http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((answer[0] + ":" + answer[1]).getBytes(UTF_8)));
            }
            if (http.getResponseCode() == 200) {
                // Only credentials the server accepted are cached for the host.
                if (answer != null) {
                    authCache.put(host, answer);
                }
                String html = new String(http.getInputStream().readAllBytes(), UTF_8);
                client.onPageFinished(web, url);
                app.idle();
                return html;
            }
            // Anything other than 200 must be a 401 challenge.
            assertEquals(401, http.getResponseCode());
            // Cleared so that a handler that neither proceeds nor cancels counts as giving up.
            answer = null;
            client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password) {
                    answer = new String[] {username, password};
                }

                @Override
                public void cancel() {
                    answer = new String[] {"cancel"};
                }
            }, host, "lex");
            app.idle();
            // Null means no answer and a one-element array means cancel; either way the page is
            // not loaded and null is returned.
            if (answer == null || answer.length == 1) {
                return null;
            }
        }
        return null;
    }

    /**
     * Puts a recording engine under the web view: a find counts the query in the page's text and
     * reports through the web view's find listener; print gives a document adapter.
     */
    private void engine(WebView web, String html) {
        // The real provider, kept so every call the proxy does not handle still reaches it.
        Object original = ReflectionHelpers.getField(web, "mProvider");
        // Text for find: tags replaced by spaces and everything lower-cased, so matching ignores
        // case and markup.
        String text = html.replaceAll("<[^>]*>", " ").toLowerCase();
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(
                WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "findAllAsync":
                            engine.add("find " + args[0]);
                            // Counts matches by splitting on the quoted query with limit -1, which
                            // keeps trailing empty parts. For example, "a x a" split on "a" gives
                            // three parts, so two matches.
                            int count = text.split(Pattern.quote(((String) args[0]).toLowerCase()), -1).length - 1;
                            // Posted to the main looper rather than called inline, as the real
                            // find reports later. It reads the listener the web view holds at that
                            // moment and reports index 0, the count and done.
                            new Handler(Looper.getMainLooper()).post(() -> ((WebView.FindListener)
                                    ReflectionHelpers.getField(web, "mFindListener"))
                                    .onFindResultReceived(0, count, true));
                            return null;
                        case "findNext":
                            // findNext's argument is the direction, true for forward.
                            engine.add("next " + args[0]);
                            return null;
                        case "createPrintDocumentAdapter":
                            // args[0] is the document name the app passes; the returned adapter
                            // lays out nothing and writes nothing.
                            engine.add("adapter " + args[0]);
                            return new PrintDocumentAdapter() {
                                @Override
                                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                        CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) { }

                                @Override
                                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                        CancellationSignal cancel, WriteResultCallback callback) { }
                            };
                        default:
                            // Every other call goes to the real provider.
                            return method.invoke(original, args);
                    }
                }));
    }

    private static void assertNoProgress() {
        // Fails if any dialog ever shown is a ProgressDialog that is still showing; dismissed ones
        // pass.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog is left", dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    private static String path(String url) {
        // Keeps the path from /lex/ on. The URL must contain /lex/, otherwise indexOf returns -1
        // and substring throws.
        return url.substring(url.indexOf("/lex/"));
    }

    /** An item of the options menu as the app last prepared it. */
    static MenuItem item(DocumentActivity doc, int id) {
        // The menu is read from the mMenu field of the activity's mSherlock object, so it reflects
        // the last preparation.
        Menu menu = ReflectionHelpers.getField(ReflectionHelpers.getField(doc, "mSherlock"), "mMenu");
        return menu.findItem(id);
    }

    // ---- job 48: tabs and list navigation ----

    @Test
    public void tabsFollowTheDocumentsPagesAndTheSpinner() throws Exception {
        // Document 1002 gives all seven tabs, in this order.
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        assertEquals(Arrays.asList(doc.getString(R.string.label_tab_document_text),
                doc.getString(R.string.label_tab_document_remark),
                doc.getString(R.string.label_tab_document_about),
                doc.getString(R.string.label_tab_document_about_act),
                doc.getString(R.string.label_tab_document_marked),
                doc.getString(R.string.label_tab_document_correction),
                doc.getString(R.string.label_tab_document_relations)), tabNames(doc));
        // Expected fragment class per position; the remark, about-act, marked and correction tabs
        // share DocumentRemarkFragment.
        Class<?>[] kinds = {DocumentTextFragment.class, DocumentRemarkFragment.class,
                DocumentMetadataFragment.class, DocumentRemarkFragment.class, DocumentRemarkFragment.class,
                DocumentRemarkFragment.class, RelationsListFragment.class};
        ViewPager pager = (ViewPager) doc.findViewById(R.id.pager);
        // Selecting each navigation item in turn must move the pager to the same index.
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], tab(doc, i).getClass());
            assertEquals(i, pager.getCurrentItem());
        }
        // a swipe moves the spinner along
        pager.setCurrentItem(2);
        app.idle();
        // The reverse direction: a page change moves the navigation selection.
        assertEquals(2, doc.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void optionalTabsAreLeftOutWithoutTheirPages() throws Exception {
        // For document 1009 only the text, about and relations tabs remain.
        DocumentActivity doc = open(5000, "Zakon o obligacionim odnosima", 1009);
        assertEquals(Arrays.asList(doc.getString(R.string.label_tab_document_text),
                doc.getString(R.string.label_tab_document_about),
                doc.getString(R.string.label_tab_document_relations)), tabNames(doc));
    }

    // ---- job 49: the text tab ----

    @Test
    public void textTabLoadsItsPageWithTheSessionCredentials() throws Exception {
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        WebView web = web(tab(doc, 0));
        assertEquals("/lex/lat/1002/text.htm", path(shadowOf(web).getLastLoadedUrl()));

        String html = browse(web);
        // The client answered with the session's credentials, and the server maps that session
        // username to the test account.
        assertEquals(Arrays.asList(Preferences.getSessionUsername(), Preferences.getSessionPassword()),
                Arrays.asList(answer));
        assertEquals(USER, LexServer.sessions().get(answer[0]));
        assertTrue(html, html.contains("<h1>Zakon o radu</h1>"));
        assertNoProgress();
    }

    @Test
    public void textTabAnswersOnlyItsHostAndOnlyOnce() throws Exception {
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        WebView web = web(tab(doc, 0));
        WebViewClient client = shadowOf(web).getWebViewClient();
        boolean[] cancelled = new boolean[1];
        // A challenge from a host other than the page's must be cancelled; proceeding fails the
        // test.
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                throw new AssertionError("credentials sent to another host");
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "banners.example", "lex");
        assertTrue(cancelled[0]);

        // refused session credentials: the second challenge is cancelled, the user is told
        Preferences.setSessionPassword("istekla");
        assertNull(browse(web));
        // The user sees the auth error within 5 s.
        assertEquals(doc.getString(R.string.error_auth), app.dialogMessage(5000));
        assertNoProgress();
    }

    @Test
    public void formGetsItsInstructionsAndItsPdfOpensOutside() throws Exception {
        DocumentActivity doc = open(95000, "Obrazac M", 1502);
        WebView web = web(tab(doc, 0));
        String page = shadowOf(web).getLastLoadedUrl();
        String html = browse(web);
        // Once the page finishes, the app loads a javascript: URL into it; the script must touch
        // the obrazac_inner element and carry the store link used below.
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.contains("obrazac_inner")
                && script.contains("market://details?id=udk.android.reader.trial"));

        // The first link in the page ending in .pdf, resolved against the page URL.
        Matcher pdf = Pattern.compile("href=\"([^\"]+\\.pdf)\"").matcher(html);
        assertTrue(html, pdf.find());
        String url = new URL(new URL(page), pdf.group(1)).toString();
        // The client claims the PDF link and starts a VIEW intent for an online viewer, with the
        // PDF's absolute URL appended to the viewer address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + url, view.getDataString());
        // the instructions' link to a PDF reader goes to the store
        String market = "market://details?id=udk.android.reader.trial";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, market));
        assertEquals(market, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // on a device with no app for the link, the user is told so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        // The client still claims the URL and shows a toast instead.
        assertEquals(doc.getString(R.string.error_intent_start_page), ShadowToast.getTextOfLatestToast());
    }

    // ---- job 50: remark, about act, marked and correction ----

    @Test
    public void optionalTabsLoadTheirPages() throws Exception {
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        // Each entry holds the tab index, the page file and a phrase that page must contain.
        String[][] pages = {{"1", "remark.htm", "Napomena redakcije"}, {"3", "aboutact.htm", "O propisu"},
                {"4", "text_f.htm", "Označene izmene"}, {"5", "text_i.htm", "Ispravka"}};
        for (String[] page : pages) {
            WebView web = web(tab(doc, Integer.parseInt(page[0])));
            assertEquals("/lex/lat/1002/" + page[1], path(shadowOf(web).getLastLoadedUrl()));
            // Cleared for each tab so every page is challenged afresh, which shows that each tab's
            // client answers.
            authCache.clear();
            String html = browse(web);
            assertNotNull(page[1], html);
            // answer holds what the client gave for this page.
            assertEquals(Preferences.getSessionUsername(), answer[0]);
            assertTrue(html, html.contains(page[2]));
            assertNoProgress();
        }
    }

    @Test
    public void refusedOptionalTabClosesItsProgress() throws Exception {
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        Preferences.setSessionPassword("istekla");
        // Tab 4 with a rejected password: its client must cancel the repeat challenge and close
        // its progress dialog.
        assertNull(browse(web(tab(doc, 4))));
        assertEquals("cancel", answer[0]);
        assertEquals(doc.getString(R.string.error_auth), app.dialogMessage(5000));
        assertNoProgress();
    }

    // ---- job 51: about ----

    @Test
    public void aboutTabLoadsTheMetadataAndHidesItsLastLink() throws Exception {
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        WebView web = web(tab(doc, 2));
        assertEquals("/lex/lat/1002/actmetadeta.htm", path(shadowOf(web).getLastLoadedUrl()));
        String html = browse(web);
        assertTrue(html, html.contains("Podaci o dokumentu"));
        String script = shadowOf(web).getLastLoadedUrl();
        // After load, the app runs a script that works on the page's last hyperlink, using index
        // hyperlink.length - 1.
        assertTrue(script, script.startsWith("javascript:") && script.contains("hyperlink.length - 1"));
        assertNoProgress();

        // a followed link to another host gets no credentials, and its loading dialog closes
        String link = "http://banners.example/o-nama.htm";
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client takes over the link's load; the test then plays that load's start and a
        // challenge from the foreign host.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        client.onPageStarted(web, link, null);
        app.idle();
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                throw new AssertionError("credentials sent to another host");
            }

            @Override
            public void cancel() {
                answer = new String[] {"cancel"};
            }
        }, "banners.example", "lex");
        assertEquals("cancel", answer[0]);
        assertEquals(doc.getString(R.string.error_auth), app.dialogMessage(5000));
        assertNoProgress();
    }

    // ---- job 52: find in the text ----

    /** Delivers a query as the system search does to the searchable activity of the manifest. */
    private void systemSearch(DocumentActivity doc, String query) {
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(doc.getPackageName());
        // Resolves ACTION_SEARCH within the package as the system does. The checks then require
        // DocumentActivity to receive it, to be singleTop so the query arrives through
        // onNewIntent, and to declare searchable metadata.
        List<ResolveInfo> found = doc.getPackageManager().queryIntentActivities(search, PackageManager.GET_META_DATA);
        assertEquals(DocumentActivity.class.getName(), found.get(0).activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, found.get(0).activityInfo.launchMode);
        assertTrue(found.get(0).activityInfo.metaData.containsKey("android.app.searchable"));
        search.setClassName(doc, DocumentActivity.class.getName()).putExtra(SearchManager.QUERY, query);
        // Delivers the intent to the running activity, as singleTop delivery does.
        new Instrumentation().callActivityOnNewIntent(doc, search);
        app.idle();
    }

    @Test
    public void findInTextMarksMatchesStepsAndRemembersTheQuery() throws Exception {
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        WebView web = web(tab(doc, 0));
        // The recording engine goes in after the page is loaded, with that HTML as its text.
        engine(web, browse(web));

        app.menu(doc, R.id.action_item_search_document_text);
        assertNull(ShadowToast.getLatestToast());
        systemSearch(doc, "poslodavac");
        // The query reaches the engine as one findAllAsync call.
        assertEquals(Arrays.asList("find poslodavac"), engine);
        // With matches, the action bar shows the query and the search item gives way to next and
        // previous.
        View query = doc.getSupportActionBar().getCustomView();
        assertEquals("poslodavac", ((TextView) query.findViewById(R.id.tv_action_view_search_query)).getText().toString());
        assertTrue(item(doc, R.id.action_item_search_next_document_text).isVisible());
        assertTrue(item(doc, R.id.action_item_search_previous_document_text).isVisible());
        assertFalse(item(doc, R.id.action_item_search_document_text).isVisible());

        app.menu(doc, R.id.action_item_search_next_document_text);
        app.menu(doc, R.id.action_item_search_previous_document_text);
        // Next and previous map to findNext(true) and findNext(false).
        assertEquals(Arrays.asList("find poslodavac", "next true", "next false"), engine);

        Uri suggestions = Uri.parse("content://rs.paragraf.android.paragraflex.ui.utils.TextSearchProvider/suggestions");
        // The provider is polled for up to 5 s until its first row's query column holds the query.
        app.await(() -> {
            try (Cursor saved = doc.getContentResolver().query(suggestions, null, null, null, null)) {
                return saved != null && saved.moveToFirst()
                        && "poslodavac".equals(saved.getString(saved.getColumnIndex("query")));
            }
        }, 5000);
    }

    @Test
    public void findWithoutMatchSaysSoAndStaysOutOfSearchMode() throws Exception {
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        // Find runs here on the about tab, which has its own menu items.
        WebView web = web(tab(doc, 2));
        engine(web, browse(web));

        app.menu(doc, R.id.action_item_search_document_about);
        systemSearch(doc, "nepostojeći izraz");
        assertEquals(Arrays.asList("find nepostojeći izraz"), engine);
        // Zero matches give the no-result toast; the search item stays and no next item appears.
        assertEquals(doc.getString(R.string.ab_searched_text_no_result), ShadowToast.getTextOfLatestToast());
        assertTrue(item(doc, R.id.action_item_search_document_about).isVisible());
        assertFalse(item(doc, R.id.action_item_search_next_document_about).isVisible());
    }

    // ---- job 53: print ----

    @Test
    public void printHandsThePageToThePrintManager() throws Exception {
        DocumentActivity doc = open(5000, "Zakon o radu", 1002);
        // the system's print service: a PrintManager of this activity over a recording service
        List<String> jobs = new ArrayList<>();
        // Proxy for the print service that records each print call's job name; every call returns
        // null.
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("print")) {
                        jobs.add((String) args[0]);
                    }
                    return null;
                });
        Context base = doc.getBaseContext();
        // Unwraps ContextWrappers down to the ContextImpl, whose Robolectric shadow can register
        // the print service the activity will look up.
        while (base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        ((ShadowContextImpl) Shadow.extract(base)).setSystemService(Context.PRINT_SERVICE,
                new PrintManager(doc, service, 0, 0));
        WebView web = web(tab(doc, 0));
        engine(web, browse(web));

        app.menu(doc, R.id.action_item_print_document);
        // Exactly one job, named with the app name and a space; the web view's adapter was created
        // with that same name.
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0), jobs.get(0).startsWith(doc.getString(R.string.app_name) + " "));
        assertEquals(Arrays.asList("adapter " + jobs.get(0)), engine);
    }
}
