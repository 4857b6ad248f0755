/*
 * End-to-end account tests that drive the app under Robolectric against the in-process LexServer,
 * which each test starts fresh. Every test uses its own AppDriver to launch the app or reach a
 * logged-in search screen, then taps views and menu items. It checks three places at once: what
 * the screen shows (dialogs, toasts, view switchers, drawer items), what Preferences stores, and
 * what the server recorded (users, sessions). The social sign-in tests choose the stub account
 * through system properties, which are cleared after each test so that a later test starts with
 * none.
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
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.utils.AccountType;
import rs.paragraf.android.paragraflex.common.utils.NavigationDrawerItem;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.ui.AccountActivity;
import rs.paragraf.android.paragraflex.ui.InfoActivity;
import rs.paragraf.android.paragraflex.ui.LexActivity;
import rs.paragraf.android.paragraflex.ui.LoginActivity;
import rs.paragraf.android.paragraflex.ui.LostPasswordActivity;
import rs.paragraf.android.paragraflex.ui.SearchActivity;

/** The account jobs against the stand-in server: registration, passwords, account, logout, social sign-in, domains. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh driver whose
     * constructor restarts the shared Volley queue.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        LexServer.start();
    }

    @After
    public void accounts() {
        // The Facebook and Google stub accounts are chosen only by these properties; clearing them
        // keeps a test that sets one from making sign-in succeed in a later test, such as the
        // cancelled Facebook test.
        System.clearProperty("stub.facebook.account");
        System.clearProperty("stub.google.account");
    }

    private Activity loginScreen() throws Exception {
        app.launch();
        // The launcher activity forwards to another activity; waiting up to 30 s for that start
        // gives the screen the tests treat as the login screen.
        return app.next(30000);
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills the three registration fields in order and taps the register button; validation
     * happens in the app, so a bad input may end in a toast rather than a request.
     */
    private void register(Activity login, String username, String password, String again) {
        type(login, R.id.et_act_login_reg_username, username);
        type(login, R.id.et_act_login_reg_password, password);
        type(login, R.id.et_act_login_reg_password_again, again);
        login.findViewById(R.id.b_act_login_reg).performClick();
    }

    private String string(int id, Object... args) {
        // With no arguments the plain resource string is used, otherwise the formatted one, e.g.
        // string(R.string.error_access_not_allowed, "BA label").
        return args.length == 0 ? RuntimeEnvironment.getApplication().getString(id)
                : RuntimeEnvironment.getApplication().getString(id, args);
    }

    private AlertDialog alert(long timeoutMs) throws InterruptedException {
        // Waits until a shown dialog carries a message other than the loading text, then casts the
        // latest dialog; a non-AlertDialog here fails with a ClassCastException.
        app.dialogMessage(timeoutMs);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Activity account(Activity search) throws Exception {
        app.menu(search, R.id.i_menu_account);
        Activity account = app.next(5000);
        TextView license = account.findViewById(R.id.tv_act_account_license);
        // The license view first shows only its label; the account is ready once the server reply
        // has appended the license text to it.
        app.await(() -> !license.getText().toString().equals(string(R.string.info_license)), 10000);
        return account;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void freeRegistrationAsksForVerification() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.tv_act_login_toregister).performClick();
        ViewSwitcher switcher = login.findViewById(R.id.vs_act_login);
        // Child 1 of the login switcher is the registration page, child 0 the login page.
        assertEquals(1, switcher.getDisplayedChild());
        register(login, "nova@primer.rs", "tajna123", "tajna123");

        AlertDialog verify = alert(10000);
        assertEquals(string(R.string.verify_account), ((TextView) verify.findViewById(android.R.id.message)).getText().toString());
        verify.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        app.idle();
        assertEquals(0, switcher.getDisplayedChild());
        // The server stores the new user as unverified, so the later login must be refused.
        assertEquals(Boolean.FALSE, LexServer.user("nova@primer.rs").get("verified"));
        assertEquals(AccountType.FREE, Preferences.getAccountType());

        type(login, R.id.et_act_login_username, "nova@primer.rs");
        type(login, R.id.et_act_login_password, "tajna123");
        login.findViewById(R.id.b_act_login).performClick();
        String reason = app.dialogMessage(10000);
        // The server's refusal text is used as the failure message, so a mismatch shows what was
        // actually displayed.
        assertTrue(reason, reason.contains("nije aktiviran"));
        // A refused login must not leave a session on the server.
        assertTrue(LexServer.sessions().isEmpty());
    }

    @Test
    public void registrationRefusesBadInputAndExistingUser() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.tv_act_login_toregister).performClick();

        // The address has no dot after the @, so the app rejects it locally with a toast and sends
        // nothing.
        register(login, "nova@primer", "tajna123", "tajna123");
        assertEquals(string(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        register(login, "nova@primer.rs", "tajna123", "tajna124");
        assertEquals(string(R.string.error_unequal_password), ShadowToast.getTextOfLatestToast());
        // Neither local rejection may have created the user on the server.
        assertNull(LexServer.user("nova@primer.rs"));

        register(login, "srbija@primer.rs", "tajna123", "tajna123");
        AlertDialog exists = alert(10000);
        assertEquals(string(R.string.error_username_exists), ((TextView) exists.findViewById(android.R.id.message)).getText().toString());
        exists.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        app.idle();
        // After the neutral button, no dialog that was ever shown may still be visible, which also
        // covers a leftover progress dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
        // Registering an existing name must not overwrite that user's password.
        assertEquals("šifra123", LexServer.user("srbija@primer.rs").get("password"));
    }

    @Test
    public void lostPasswordConfirmsKnownUserOnly() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.tv_act_login_lost_pass).performClick();
        Activity lost = app.next(5000);
        assertEquals(LostPasswordActivity.class, lost.getClass());
        ViewSwitcher switcher = lost.findViewById(R.id.vs_act_lost_password);

        type(lost, R.id.et_act_lost_password, "niko@primer.rs");
        lost.findViewById(R.id.b_act_lost_password).performClick();
        // An unknown user only gets a toast, and the switcher stays on its input page (child 0).
        app.await(() -> string(R.string.wrong_username).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(0, switcher.getDisplayedChild());

        type(lost, R.id.et_act_lost_password, "srbija@primer.rs");
        lost.findViewById(R.id.b_act_lost_password).performClick();
        app.await(() -> switcher.getDisplayedChild() == 1, 10000);
        lost.findViewById(R.id.b_act_lost_password_confirm).performClick();
        // The confirm button on the success page (child 1) closes the screen.
        assertTrue(lost.isFinishing());
    }

    @Test
    public void accountShowsUsernameAndLicence() throws Exception {
        Activity account = account(app.loggedIn("srbija@primer.rs", "šifra123"));
        assertEquals(AccountActivity.class, account.getClass());
        assertEquals(string(R.string.info_username) + "\nsrbija@primer.rs", text(account, R.id.tv_act_account_username));
        assertEquals(string(R.string.info_license) + "\nPretplata za Srbiju važi do 30.06.2026.",
                text(account, R.id.tv_act_account_license));
        assertTrue(account.findViewById(R.id.b_act_account_pass).isShown());
    }

    @Test
    public void unreachableServerShowsAlertInsteadOfLoading() throws Exception {
        Activity search = app.loggedIn("srbija@primer.rs", "šifra123");
        // Stopped after login, so the account request finds no server.
        LexServer.stop();
        app.menu(search, R.id.i_menu_account);
        assertEquals(AccountActivity.class, app.next(5000).getClass());
        assertEquals(string(R.string.error_server_unreachable), app.dialogMessage(10000));
        // The alert must replace the loading dialog, not appear on top of one that stays open.
        assertFalse(AppDriver.progressShowing());
    }

    @Test
    public void changePasswordChecksAndStoresTheNewOne() throws Exception {
        Activity search = app.loggedIn("srbija@primer.rs", "šifra123");
        Activity account = account(search);
        account.findViewById(R.id.b_act_account_pass).performClick();
        assertTrue(account.findViewById(R.id.ll_act_account).isShown());

        type(account, R.id.et_act_account_pass_old, "šifra123");
        // the screen strips spaces as they are typed: "nova 123" becomes "nova123"
        type(account, R.id.et_act_account_pass_new, "nova 123");
        // After stripping, the new password is "nova123", which differs from "nova124", so the app
        // refuses locally.
        type(account, R.id.et_act_account_pass_repeat, "nova124");
        account.findViewById(R.id.b_act_account_send).performClick();
        assertEquals(string(R.string.error_unequal_password), ShadowToast.getTextOfLatestToast());

        // The old password is now wrong while new and repeat match, so the request reaches the
        // server and is refused there.
        type(account, R.id.et_act_account_pass_old, "pogresna");
        type(account, R.id.et_act_account_pass_repeat, "nova123");
        account.findViewById(R.id.b_act_account_send).performClick();
        AlertDialog wrong = alert(10000);
        assertEquals(string(R.string.error_wrong_password), ((TextView) wrong.findViewById(android.R.id.message)).getText().toString());
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("šifra123", LexServer.user("srbija@primer.rs").get("password"));

        // The new and repeat fields still hold "nova123" from the earlier steps, so only the old
        // password is corrected.
        type(account, R.id.et_act_account_pass_old, "šifra123");
        account.findViewById(R.id.b_act_account_send).performClick();
        assertEquals(string(R.string.password_changed), app.dialogMessage(10000));
        // The app keeps the new password locally as well as on the server.
        assertEquals("nova123", Preferences.getPassword());
        assertEquals("nova123", LexServer.user("srbija@primer.rs").get("password"));

        account.finish();
        Activity again = account(search);
        // Reopening the account after the change must still load the license, which is passed as
        // the failure message.
        assertTrue(text(again, R.id.tv_act_account_license), text(again, R.id.tv_act_account_license).endsWith("30.06.2026."));
    }

    @Test
    public void logoutClearsUserAndOpensLogin() throws Exception {
        Activity search = app.loggedIn("pretplatnik@primer.rs", "lozinka123");
        String session = Preferences.getSessionUsername();
        assertTrue(LexServer.sessions().containsKey(session));

        app.menu(search, R.id.i_menu_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The search screen, with its banner fragment, stays in place while the confirmation
        // dialog is up.
        assertNotNull(((FragmentActivity) search).getSupportFragmentManager().findFragmentById(R.id.f_banner));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity login = app.next(10000);
        assertEquals(LoginActivity.class, login.getClass());
        // Logout clears both stored credentials, and the server drops the session.
        assertNull(Preferences.getUsername());
        assertNull(Preferences.getPassword());
        assertFalse(LexServer.sessions().containsKey(session));
    }

    @Test
    public void refusedLogoutKeepsUser() throws Exception {
        Activity search = app.loggedIn("pretplatnik@primer.rs", "lozinka123");
        // The server is started again while the app holds a session; the assertions below expect
        // the logout to be refused after this.
        LexServer.start();

        app.menu(search, R.id.i_menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.await(() -> string(R.string.error_logout).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("pretplatnik@primer.rs", Preferences.getUsername());
        assertFalse(search.isFinishing());
        // A refused logout must neither finish the search screen nor start another activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void facebookSignInRegistersAndOpensSearch() throws Exception {
        System.setProperty("stub.facebook.account", "789;Ana Anić;ana@primer.rs");
        Activity login = loginScreen();
        login.findViewById(R.id.ib_social_fb).performClick();

        Activity search = app.next(10000);
        assertEquals(SearchActivity.class, search.getClass());
        assertEquals(AccountType.SOCIAL_FB, Preferences.getAccountType());
        assertEquals("ana@primer.rs", LexServer.user("789@facebook.com").get("email"));
        // The server maps the session name the app stored to that user.
        assertEquals("789@facebook.com", LexServer.sessions().get(Preferences.getSessionUsername()));
    }

    @Test
    public void cancelledFacebookSignInShowsError() throws Exception {
        Activity login = loginScreen();
        // No stub property is set, so the sign-in is expected to fail with the Facebook error
        // toast and create no session.
        login.findViewById(R.id.ib_social_fb).performClick();
        app.await(() -> string(R.string.error_fb_login).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(LexServer.sessions().isEmpty());
    }

    @Test
    public void googleSignInOpensSearchAndAccountShowsGoogleWording() throws Exception {
        System.setProperty("stub.google.account", "456;Marko Marković;marko.markovic@primer.rs");
        Activity login = loginScreen();
        login.findViewById(R.id.ib_social_g).performClick();
        Activity signIn = app.next(5000);
        // The sign-in activity's result is not passed back on its own here, so the test hands its
        // result code and intent to the login screen's activity result.
        shadowOf(login).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        Activity search = app.next(10000);
        assertEquals(SearchActivity.class, search.getClass());
        assertEquals("456@google.com", LexServer.sessions().get(Preferences.getSessionUsername()));

        Activity account = account(search);
        assertEquals(string(R.string.info_username) + "\n" + string(R.string.info_username_google),
                text(account, R.id.tv_act_account_username));
        // Google accounts get fixed username wording and no password-change button.
        assertEquals(View.GONE, account.findViewById(R.id.b_act_account_pass).getVisibility());
    }

    private void drawer(Activity activity, NavigationDrawerItem item) {
        ListView list = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by identity against the adapter's objects, then clicked by
            // position, with the position also used as the row id.
            if (list.getAdapter().getItem(i) == item) {
                list.performItemClick(null, i, i);
                app.idle();
                return;
            }
        }
        // Fails the test when the drawer of this screen does not offer the item.
        throw new AssertionError(item + " is not in the drawer");
    }

    private List<Object> drawerItems(Activity activity) {
        ListView list = activity.findViewById(R.id.left_drawer);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void domainSwitchRestartsOnTheNewDomain() throws Exception {
        Activity search = app.loggedIn("pretplatnik@primer.rs", "lozinka123");
        drawer(search, NavigationDrawerItem.NAV_DOMAIN_ME);

        Activity splash = app.next(10000);
        assertEquals(LexActivity.class, splash.getClass());
        // The domain switch restarts through the splash with FLAG_ACTIVITY_CLEAR_TASK, so the old
        // screens are dropped.
        assertTrue((splash.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The splash may log in again on the new domain, hence the long wait before the search
        // screen.
        Activity me = app.next(30000);
        assertEquals(SearchActivity.class, me.getClass());
        assertEquals(ServerEndpoint.ME, Preferences.getServerDomain());
        // The drawer must hold exactly the ME item list, in the same order.
        assertEquals(NavigationDrawerItem.values_me(), drawerItems(me));
        // Resources now come from the new domain, so the site URL names the ME host.
        assertTrue(me.getString(R.string.url_site), me.getString(R.string.url_site).contains("www-me"));
        drawer(me, NavigationDrawerItem.NAV_LAST_USED);
        app.next(5000);
        // Opening last-used documents on the new domain creates that domain's own database file.
        assertTrue(me.getDatabasePath("paragraflexmne").exists());
    }

    @Test
    public void domainSwitchWithoutAccessGoesBack() throws Exception {
        Activity search = app.loggedIn("srbija@primer.rs", "šifra123");
        drawer(search, NavigationDrawerItem.NAV_DOMAIN_BA);

        // A user without access to BA gets an alert naming that domain, the stored domain stays
        // RS, and nothing is started.
        assertEquals(string(R.string.error_access_not_allowed, string(R.string.menu_domain_ba)), app.dialogMessage(10000));
        assertEquals(ServerEndpoint.RS, Preferences.getServerDomain());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** The resource id of the flag icon the login menu's domain item shows in the action bar. */
    private int flag(Activity activity) {
        // Action bar items are found by the simple class name ActionMenuItemView; the first one
        // found is read, so a window without one fails with an index error.
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        // Index 0 of the compound drawables is the left icon; the shadow gives the resource it was
        // loaded from.
        return shadowOf(found.get(0).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private void collect(View view, List<TextView> found) {
        // A matching view is taken as is, without searching inside it; other groups are walked
        // depth-first in child order.
        if (view.getClass().getSimpleName().equals("ActionMenuItemView")) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void loginMenuOffersDomainHelpContactAndAbout() throws Exception {
        Activity login = loginScreen();
        assertEquals(R.drawable.ic_flag_rs, flag(login));
        app.menu(login, R.id.i_menu_help);
        AlertDialog help = alert(5000);
        assertEquals(string(R.string.help_login), ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.menu(login, R.id.i_menu_contact);
        Intent contact = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        // Nothing is logged in here, so the contact URL is expected with empty email, phone and
        // name parameters.
        assertEquals("http://www-rs.example/kontakt?email=&phone=&name=", contact.getDataString());

        app.menu(login, R.id.i_menu_about_app);
        assertEquals(InfoActivity.class, app.next(5000).getClass());

        // Switching the domain on the login screen recreates LoginActivity without a start the
        // driver can follow, so a lifecycle callback keeps the last created activity instead.
        Activity[] created = new Activity[1];
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created[0] = a; }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        app.menu(login, R.id.i_menu_domain_ba);
        assertEquals(ServerEndpoint.BA, Preferences.getServerDomain());
        assertEquals(LoginActivity.class, created[0].getClass());
        // The recreated screen shows the BA flag and uses BA resources.
        assertEquals(R.drawable.ic_flag_ba, flag(created[0]));
        assertTrue(created[0].getString(R.string.url_contact).startsWith("http://www-ba.example/"));
    }

    @Test
    public void offlinePasswordChangeIsSentOnRepeat() throws Exception {
        Activity account = account(app.loggedIn("srbija@primer.rs", "šifra123"));
        account.findViewById(R.id.b_act_account_pass).performClick();
        type(account, R.id.et_act_account_pass_old, "šifra123");
        type(account, R.id.et_act_account_pass_new, "nova123");
        type(account, R.id.et_act_account_pass_repeat, "nova123");
        ConnectivityManager network = account.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network info the app treats the device as offline and shows the
        // no-internet alert instead of sending.
        shadowOf(network).setActiveNetworkInfo(null);
        account.findViewById(R.id.b_act_account_send).performClick();
        AlertDialog offline = alert(5000);
        assertEquals(string(R.string.error_no_internet), ((TextView) offline.findViewById(android.R.id.message)).getText().toString());

        // The network is restored before the alert's positive button, so the repeated request
        // reaches the server.
        shadowOf(network).setActiveNetworkInfo(online);
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.password_changed), app.dialogMessage(10000));
        // The retried change lands on the server.
        assertEquals("nova123", LexServer.user("srbija@primer.rs").get("password"));
    }

    @Test
    public void alertIsDroppedWhenTheScreenIsRecreated() throws Exception {
        // Only a username is stored, and the activity is built directly instead of through the
        // launcher, so the account request starts at once and meets the stopped server.
        Preferences.setUsername("srbija@primer.rs");
        LexServer.stop();
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        assertEquals(string(R.string.error_server_unreachable), app.dialogMessage(10000));
        // the alert comes back without its builder, as after a rotation
        account.recreate();
        app.idle();
        // The test passes when recreation with the alert open neither throws nor leaves another
        // activity in place.
        assertEquals(AccountActivity.class, account.get().getClass());
    }
}
