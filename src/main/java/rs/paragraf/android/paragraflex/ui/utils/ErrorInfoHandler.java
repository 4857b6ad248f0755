/*
 * Requests error information for one username from the web service on its own thread and forwards
 * the returned string, or the LoginException, to each registered listener. The callbacks run on
 * this worker thread.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.LoginException;

public class ErrorInfoHandler extends Thread {

	private String mUsername;

	/**
	 * Keyed by listener class name, so at most one listener per class is kept and a later one
	 * replaces the earlier one.
	 */
	private Map<String, OnErrorInfoListener> mListeners;

	public ErrorInfoHandler(String username) {

		mUsername = username;

		mListeners = new HashMap<String, OnErrorInfoListener>();
	}

	@Override
	public void run() {

		try {

			String info = WSController.getErrorInfo(mUsername);

			for (OnErrorInfoListener listener : mListeners.values())
				listener.onErrorInfoReceived(info);

		} catch (LoginException ex) {

			for (OnErrorInfoListener listener : mListeners.values())
				listener.onErrorInfoException(ex);
		}

	}

	public Map<String, OnErrorInfoListener> getListeners() {
		return mListeners;
	}

	public void addListener(OnErrorInfoListener listener){
		// Passing null clears every listener instead of adding one.
		if(listener==null)
			mListeners.clear();
		else
			mListeners.put(listener.getClass().getName(), listener);
	}

	public interface OnErrorInfoListener {
		public void onErrorInfoReceived(String info);

		public void onErrorInfoException(LoginException ex);
	}
}
