/*
 * Application class that keeps a static handle to itself for code that has no Context, and keeps
 * locale and region settings in step with the stored server domain. onCreate applies them once,
 * then registers as a preference listener so each later change to the "domain" key re-applies
 * them.
 */
package rs.paragraf.android.paragraflex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import rs.paragraf.android.paragraflex.common.utils.LocaleManager;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;

public class Lex extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static Lex instance;

    public Lex() {
        // Set in the constructor so getContext works as soon as the process creates the app.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleManager.setLocale(getBaseContext(), Preferences.getServerDomain().name(), false);
        setRegion(Preferences.getServerDomain());

        Preferences.registerListener(this);
    }

    public static Context getContext() {
        return instance;
    }

    private void setRegion(ServerEndpoint domain) {
        // Cyrillic script is off for every region
        Preferences.setCyr(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("domain".equals(key)) {
            ServerEndpoint endpoint = Preferences.getServerDomain();
            LocaleManager.setLocale(getBaseContext(), endpoint.name(), false);
            setRegion(endpoint);
        }
    }

}
