/*
 * Logs in with an email address on a worker thread and reports the session bean, or the
 * LoginException, to each registered listener. setEmail must be called before start(), because
 * run() passes whatever email is set at that point, which is null if none was set. Listeners are
 * kept in a plain HashMap keyed by class name.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.SessionBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.LoginException;

public class LoginHandler extends Thread {
    public interface OnLoginListener {
        void onLogin(SessionBean sessionBean);

        void onLoginException(LoginException e);
    }

    private String mEmail;
    private Map<String, OnLoginListener> mListeners;

    public void setEmail(final String email) {
        mEmail = email;
    }

    public Map<String, OnLoginListener> getListeners() {
        return mListeners;
    }

    public void addListener(final OnLoginListener listener) {
        // Null clears all listeners. There is one listener per class name, and a later one
        // replaces an earlier one.
        if (listener == null) {
            mListeners.clear();
            return;
        }
        mListeners.put(listener.getClass().getName(), listener);
    }

    public LoginHandler() {
        mListeners = new HashMap<String, OnLoginListener>();
    }

    @Override
    public void run() {
        try {
            SessionBean bean = WSController.login(mEmail);
            for (OnLoginListener ll : mListeners.values())
                ll.onLogin(bean);
        } catch (LoginException e) {
            for (OnLoginListener ll : mListeners.values())
                ll.onLoginException(e);
        }
    }
}
