/*
 * Drives login under Robolectric through AppDriver against LexServer, which server() starts before
 * every test. The tests cover splash auto-login from stored credentials, the form login, a server
 * rejection and on-screen validation. They also cover the email prompt for an account without an
 * email, a retry offered when the splash comes back after failing while stopped, and a splash that
 * finishes before the server answers. Results are checked through Preferences and the server's
 * sessions and user records.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.ui.LoginActivity;
import rs.paragraf.android.paragraflex.ui.SearchActivity;

/** The login path against the stand-in server: auto-login, password login and its errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AppDriver app = new AppDriver();

    @Before
    public void server() {
        LexServer.start();
    }

    private Activity loginScreen() throws Exception {
        app.launch();
        // Nothing is stored, so the splash passes to the login form; 30 seconds covers the splash.
        return app.next(30000);
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills both fields and taps the button but does not wait; callers wait for the next screen or
     * dialog.
     */
    private void login(Activity login, String username, String password) {
        type(login, R.id.et_act_login_username, username);
        type(login, R.id.et_act_login_password, password);
        login.findViewById(R.id.b_act_login).performClick();
    }


    @Test
    public void storedUserIsLoggedInBySplash() throws Exception {
        Activity search = app.loggedIn("pretplatnik@primer.rs", "lozinka123");
        assertEquals(SearchActivity.class, search.getClass());
        // The search screen receives the login's info as a serializable extra.
        assertNotNull(search.getIntent().getSerializableExtra("rs.paragraf.android.paragraflex.eainfo"));
        // sessions maps a session username to the account, so this proves the stored session
        // belongs to this user.
        assertEquals("pretplatnik@primer.rs", LexServer.sessions().get(Preferences.getSessionUsername()));
    }

    @Test
    public void passwordLoginOpensSearchAndStoresSession() throws Exception {
        Activity login = loginScreen();
        login(login, "srbija@primer.rs", "šifra123");

        Activity search = app.next(10000);
        assertEquals(SearchActivity.class, search.getClass());
        assertEquals("srbija@primer.rs", Preferences.getUsername());
        assertEquals("srbija@primer.rs", LexServer.sessions().get(Preferences.getSessionUsername()));
        // The session password is saved alongside the session username.
        assertNotNull(Preferences.getSessionPassword());
    }

    @Test
    public void wrongPasswordShowsServerReason() throws Exception {
        Activity login = loginScreen();
        login(login, "pretplatnik@primer.rs", "pogresna");

        String message = app.dialogMessage(10000);
        // Matched case-insensitively on a stem so any wording from the server that contains it
        // passes.
        assertTrue(message, message.toLowerCase().contains("lozink"));
        // A refused login leaves no session stored.
        assertNull(Preferences.getSessionUsername());
        assertEquals(LoginActivity.class, login.getClass());
    }

    @Test
    public void emptyFieldsAreRefusedOnScreen() throws Exception {
        Activity login = loginScreen();
        login(login, "", "lozinka123");
        // The username is checked first, so an empty username shows error_username even with a
        // password typed.
        assertEquals(login.getString(R.string.error_username), ShadowToast.getTextOfLatestToast());

        login(login, "pretplatnik@primer.rs", "");
        assertEquals(login.getString(R.string.error_password), ShadowToast.getTextOfLatestToast());
        // Neither refusal reaches the server or stores anything.
        assertNull(Preferences.getUsername());
        assertTrue(LexServer.sessions().isEmpty());
    }

    @Test
    public void socialUserWithoutEmailIsAskedForOne() throws Exception {
        Activity login = loginScreen();
        login(login, "123@facebook.com", "public");

        // Waits for a dialog that holds the email field, since the latest dialog may first be a
        // different one.
        app.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_email_et_name) != null, 10000);
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.dialog_email_et_name)).setText("pera@primer.rs");
        email.findViewById(R.id.dialog_email_positive_btn).performClick();

        Activity search = app.next(10000);
        assertEquals(SearchActivity.class, search.getClass());
        // The email typed in the dialog is saved on the server under the social account.
        assertEquals("pera@primer.rs", LexServer.user("123@facebook.com").get("email"));
    }

    @Test
    public void loginFailedWhileAwayOffersRetryOnReturn() throws Exception {
        Preferences.setUsername("pretplatnik@primer.rs");
        Preferences.setPassword("lozinka123");
        // With the server down, the stored credentials fail on launch and the splash shows an
        // error dialog.
        LexServer.stop();
        Activity splash = app.launch();
        app.dialogMessage(10000);
        // the retry fails again while another app covers the splash
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry runs while the splash is paused and stopped; the idles around the sleep let it
        // fail in that state.
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(splash);
        system.callActivityOnStop(splash);
        app.idle();
        Thread.sleep(2000);
        app.idle();

        // Once restarted, the splash comes back through restart, start and resume and offers the
        // retry again.
        LexServer.start();
        system.callActivityOnRestart(splash);
        system.callActivityOnStart(splash);
        system.callActivityOnResume(splash);
        assertEquals(splash.getString(R.string.error_server_unreachable), app.dialogMessage(5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SearchActivity.class, app.next(30000).getClass());
    }

    @Test
    public void splashFinishedBeforeLoginAnswersOpensNothing() throws Exception {
        Preferences.setUsername("pretplatnik@primer.rs");
        Preferences.setPassword("lozinka123");
        // hold keeps the login request unanswered until release, so the splash finishes before any
        // answer arrives.
        LexServer.hold();
        Activity splash = app.launch();
        // Back (before Android 12) or the dialog's Close button finishes the splash
        splash.finish();
        LexServer.release();
        // Idles 100 times, 50 ms apart, about 5 seconds, so the released answer can arrive and be
        // handled.
        for (int i = 0; i < 100; i++) {
            app.idle();
            Thread.sleep(50);
        }
        // peek does not remove the intent; null means the answer started nothing after the splash
        // finished.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
