package rs.paragraf.android.paragraflex;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.rest.VolleyRequestManager;
import rs.paragraf.android.paragraflex.rest.util.JBKeepAliveStack;

/**
 * Drives the app as Android would under Robolectric: starts the launcher activity named by the
 * manifest, follows every activity the app starts, and reads what the screen shows.
 */
public class AppDriver {

    private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();

    /**
     * The app keeps one Volley queue for its process, and each test is a new run of the app: a
     * request left undelivered by an earlier test would hold back later ones with the same URL.
     */
    public AppDriver() {
        VolleyRequestManager.INSTANCE.getRequestQueue(null).stop();
        VolleyRequestManager.INSTANCE.getRequestQueue(new JBKeepAliveStack());
    }

    /** Starts the MAIN/LAUNCHER activity of the manifest, through the Lex application. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        main.setClassName(main.getPackage(), found.get(0).activityInfo.name);
        return start(main);
    }

    /** Sets the page size, as the settings screen stores it. */
    public static void pageSize(String size) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("p_page_range", size).commit();
    }

    /** Stores a user, starts the app and follows the splash's auto-login to the search screen. */
    public Activity loggedIn(String username, String password) throws Exception {
        Preferences.setUsername(username);
        Preferences.setPassword(password);
        launch();
        return next(30000);
    }

    /** Selects an item of the activity's options menu (also one inside a submenu). */
    public void menu(Activity activity, int itemId) {
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        idle();
    }

    /** Starts the activity an intent names, as the system would. */
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        mStarted.add(controller);
        idle();
        return controller.get();
    }

    /** Waits, running the main looper, until the app starts another activity, and starts it. */
    public Activity next(long timeoutMs) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, timeoutMs);
        return start(next[0]);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a shown dialog with a message other than the progress one, and returns it. */
    public String dialogMessage(long timeoutMs) throws InterruptedException {
        String loading = RuntimeEnvironment.getApplication().getString(R.string.loading);
        String[] message = new String[1];
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null || !dialog.isShowing() ? null
                    : (TextView) dialog.findViewById(android.R.id.message);
            message[0] = text == null ? null : text.getText().toString();
            return message[0] != null && !message[0].equals(loading);
        }, timeoutMs);
        return message[0];
    }

    /** Waits for a shown dialog and returns it. */
    public Dialog dialog(long timeoutMs) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
                timeoutMs);
        return ShadowDialog.getLatestDialog();
    }

    /** Types the text into the edit box dialog just opened, and confirms it. */
    public AlertDialog editBox(String text) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_editbox_dialog)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** A blank new list from the first row's bookmark dialog: the server refuses it, a warning ends the wait. */
    public void refusedNewList(Activity activity) throws InterruptedException {
        ListView list = list(activity);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_doc_item_add).performClick();
        choiceDialog(null).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        editBox("   ");
        dialogMessage(10000);
        assertFalse(progressShowing());
    }

    /** Whether a progress dialog is still showing. */
    public static boolean progressShowing() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog && shown.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The document list of a results screen. */
    public static ListView list(Activity activity) {
        return activity.findViewById(R.id.lv_act_search_results_docs);
    }

    /** The ids of the documents a results screen lists. */
    public static List<Integer> ids(Activity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((DocumentBean) adapter.getItem(i)).getId());
        }
        return ids;
    }

    /** Waits for a shown list-choice dialog other than the previous one, and returns it. */
    public AlertDialog choiceDialog(Dialog previous) throws InterruptedException {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != previous && d instanceof AlertDialog && d.isShowing()
                    && ((AlertDialog) d).getListView() != null;
        }, 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Option → checked, as a list-choice dialog shows them. */
    public static Map<String, Boolean> checks(AlertDialog dialog) {
        ListView options = dialog.getListView();
        Map<String, Boolean> out = new TreeMap<>();
        for (int i = 0; i < options.getCount(); i++) {
            out.put(options.getItemAtPosition(i).toString(), options.isItemChecked(i));
        }
        return out;
    }

    /** Taps the option of a list-choice dialog that has the text. */
    public void pick(AlertDialog dialog, String text) {
        ListView options = dialog.getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).toString().equals(text)) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts and hints of the visible text views, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (text.getHint() != null) {
                texts.add(text.getHint().toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
