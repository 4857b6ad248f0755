/*
 * Logs out the user named at construction on a worker thread, then calls each registered listener
 * with the returned bean or with the LogoutException. Listeners are read when run() iterates the
 * map, so they are added before start(). They are keyed by class name in a HashMap.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.BaseBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.LogoutException;

public class LogoutHandler extends Thread {

    public interface OnLogoutListener {
        void onLogout(BaseBean baseBean);

        void onLogoutException(LogoutException e);
    }

    private String mUsername;
    private Map<String, OnLogoutListener> mListeners;

    public LogoutHandler(final String username) {
        mUsername = username;
        mListeners = new HashMap<String, OnLogoutListener>();
    }

    public Map<String, OnLogoutListener> getListeners() {
        return mListeners;
    }

    public void addListener(final OnLogoutListener listener) {
        // Passing null empties the listener map. Adding an instance whose class is already
        // registered overwrites the earlier one.
        if (listener == null) {
            mListeners.clear();
            return;
        }
        mListeners.put(listener.getClass().getName(), listener);
    }

    @Override
    public void run() {
        try {
            BaseBean bean = WSController.logout(mUsername);
            // Callbacks run on this worker thread.
            for (OnLogoutListener l : mListeners.values())
                l.onLogout(bean);
        } catch (LogoutException e) {
            for (OnLogoutListener l : mListeners.values())
                l.onLogoutException(e);
        }
    }

}
