/*
 * Launches the app, checks that the first activity is LexActivity, then takes the next activity
 * from AppDriver.next(30000) and checks that it is LoginActivity, that the splash is finishing,
 * and that the login screen shows its username field, password field and login button.
 */
package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.paragraf.android.paragraflex.ui.LexActivity;
import rs.paragraf.android.paragraflex.ui.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToLoginWhenNoUserIsStored() throws Exception {
        AppDriver app = new AppDriver();
        Activity splash = app.launch();
        assertEquals(LexActivity.class, splash.getClass());

        Activity login = app.next(30000);
        assertEquals(LoginActivity.class, login.getClass());
        // isFinishing shows that the splash closed itself on handing over, instead of staying on
        // the back stack under the login screen.
        assertTrue(splash.isFinishing());
        assertTrue(login.findViewById(R.id.et_act_login_username).isShown());
        assertTrue(login.findViewById(R.id.et_act_login_password).isShown());
        assertTrue(login.findViewById(R.id.b_act_login).isShown());
    }
}
