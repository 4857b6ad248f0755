/*
 * Requests a password renewal for a username on a worker thread and tells each registered listener
 * either the returned user bean or the failure. The catch takes any Exception, so runtime errors
 * from the request, or from a listener's onPasswordRenewed, also end in
 * onPasswordRenewedException.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.UserBean;
import rs.paragraf.android.paragraflex.ws.WSController;

public class PasswordLostHandler extends Thread {
    public interface OnPasswordRenewListener {
        void onPasswordRenewed(UserBean userBean);

        void onPasswordRenewedException(Exception e);
    }

    private String mUsername;
    private Map<String, OnPasswordRenewListener> mListeners;

    public PasswordLostHandler(final String username) {
        mUsername = username;
        mListeners = new HashMap<String, OnPasswordRenewListener>();
    }

    @Override
    public void run() {
        try {
            UserBean bean = WSController.renewPassword(mUsername);
            for (OnPasswordRenewListener l : mListeners.values())
                l.onPasswordRenewed(bean);
        } catch (Exception e) {
            for (OnPasswordRenewListener l : mListeners.values())
                l.onPasswordRenewedException(e);
        }
    }

    public void addListener(final OnPasswordRenewListener listener) {
        // Null removes all listeners. There is one entry per listener class, and the latest one
        // wins.
        if (listener == null) {
            mListeners.clear();
            return;
        }
        mListeners.put(listener.getClass().getName(), listener);
    }

    public Map<String, OnPasswordRenewListener> getListeners() {
        return mListeners;
    }



}
