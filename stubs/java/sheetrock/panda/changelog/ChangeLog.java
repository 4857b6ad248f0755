/*
 * Stand-in for the single-file changelog helper: remembers the app version seen on the last
 * run and shows the release notes from res/raw/changelog.xml
 * (<changelog><release version="..."><change>text</change>...</release>...</changelog>)
 * in an AlertDialog: only the releases newer than the last run, or all of them.
 */
package sheetrock.panda.changelog;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;

public class ChangeLog {
    private static final String TAG = "ChangeLog";
    private static final String PREFS = "changelog";
    private static final String KEY_VERSION = "last_version_name";

    private final Context context;
    private final SharedPreferences prefs;
    /** Version name stored by the last run ("" on the first run ever). */
    private final String lastVersion;
    private final String thisVersion;

    public ChangeLog(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.lastVersion = prefs.getString(KEY_VERSION, "");
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        this.thisVersion = version == null ? "" : version;
    }

    /** True when this version differs from the one of the last run; remembers this version. */
    public boolean firstRun() {
        prefs.edit().putString(KEY_VERSION, thisVersion).apply();
        return !lastVersion.equals(thisVersion);
    }

    /** The changes of the releases newer than the last run. */
    public AlertDialog getLogDialog() {
        return buildDialog(false);
    }

    /** The whole version history. */
    public AlertDialog getFullLogDialog() {
        return buildDialog(true);
    }

    private AlertDialog buildDialog(boolean full) {
        return new AlertDialog.Builder(context)
                .setTitle(full ? R.string.changelog_full_title : R.string.changelog_title)
                .setMessage(readLog(full))
                .setCancelable(true)
                .setPositiveButton(R.string.changelog_ok_button, null)
                .create();
    }

    /** Releases in file order, each a bold "Verzija x" line followed by "• change" lines. */
    private CharSequence readLog(boolean full) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        InputStream in = context.getResources().openRawResource(R.raw.changelog);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, null);
            boolean include = false;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("release".equals(parser.getName())) {
                    String version = parser.getAttributeValue(null, "version");
                    include = version != null && (full || compareVersions(version, lastVersion) > 0);
                    if (include) {
                        if (text.length() > 0) {
                            text.append('\n');
                        }
                        int start = text.length();
                        text.append(context.getString(R.string.changelog_version, version));
                        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text.append('\n');
                    }
                } else if ("change".equals(parser.getName()) && include) {
                    text.append("\u2022 ").append(parser.nextText().trim()).append('\n');
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "bad changelog.xml", e);
        } catch (IOException e) {
            Log.e(TAG, "cannot read changelog.xml", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return text;
    }

    /**
     * Compares dotted version names part by part, numerically where both parts are numbers
     * ("1.10" > "1.9"); "" is older than any version.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
