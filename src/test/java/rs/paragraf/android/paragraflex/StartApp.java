package rs.paragraf.android.paragraflex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import lexserver.LexServer;
import rs.paragraf.android.paragraflex.common.utils.Preferences;

/**
 * The app's start command (see README): launches the app under Robolectric, follows the splash
 * to the screen that opens, prints that screen's texts and writes target/start.png. The stand-in
 * server runs in-process; -Dlex.username and -Dlex.password store a user before the start. Its
 * name matches no surefire pattern, so a plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LexServer.start();
        if (System.getProperty("lex.username") != null) {
            Preferences.setUsername(System.getProperty("lex.username"));
            Preferences.setPassword(System.getProperty("lex.password"));
        }
        AppDriver app = new AppDriver();
        Activity splash = app.launch();
        System.out.println("started " + splash.getClass().getSimpleName());
        Activity screen = app.next(30000);
        app.idle();
        System.out.println("screen " + screen.getClass().getSimpleName());
        for (String text : AppDriver.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = AppDriver.screenshot(screen, new File("target/start.png"));
        System.out.println("screenshot " + png.getAbsolutePath());
    }
}
