/*
 * Sends the old and new password to WSController.changePassword on its own thread, then passes the
 * returned BaseBean, or the RegistrationException, to every registered listener. Both passwords
 * are fixed at construction and a thread starts only once, so each change needs a new handler.
 * Listeners should be added before start, since the callbacks run once, on the worker thread.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.BaseBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RegistrationException;

public class ChangePasswordHandler extends Thread {
	
	public interface OnChangePasswordListener {
		void onPasswordChanged(BaseBean changeData);
		void onChangePasswordException(RegistrationException exception);
	}
		
	private String mOldPassword;
	private String mNewPassword;
	private Map<String, OnChangePasswordListener> mListeners;

	public ChangePasswordHandler(String oldPassword, String newPassword) {
		mOldPassword = oldPassword;
		mNewPassword = newPassword;
		mListeners = new HashMap<String, OnChangePasswordListener>();
	}

	@Override
	public void run() {
		try {
			BaseBean changeData =
					WSController.changePassword(mOldPassword, mNewPassword);
			for (OnChangePasswordListener listener : mListeners.values()) {
				listener.onPasswordChanged(changeData);
			}
		} catch (RegistrationException exception) {
			for (OnChangePasswordListener listener : mListeners.values()) {
				listener.onChangePasswordException(exception);
			}			
		}
	}

	/**
	 * A listener to notify when logic completes.
	 * 
	 * Could be null to clear the list.
	 */
	public void addListener(OnChangePasswordListener listener) {
		if (listener == null) {
			mListeners.clear();
		} else {
			// Keyed by class name: only one listener per class is kept, and null clears the map.
			mListeners.put(listener.getClass().getName(), listener);
		}
	}

	public Map<String, OnChangePasswordListener> getListeners() {
		return mListeners;
	}
}
