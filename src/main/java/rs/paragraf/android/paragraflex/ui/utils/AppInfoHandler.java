/*
 * Queries WSController.getAppInfo with the given app version string on its own thread, then
 * reports the AppInfoBean, or the AppInfoException, to every registered listener. Callbacks run on
 * the worker thread, and listeners added after start may miss the result.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.AppInfoBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.AppInfoException;

public class AppInfoHandler extends Thread {
	public interface OnAppInfoReceivedListener {
		void onAppInfoReceived(AppInfoBean appInfo);
		void onAppInfoReceivedException(AppInfoException exception);
	}	
	
	private Map<String, OnAppInfoReceivedListener> mListeners;
	
	private String appVersion;
	
	public AppInfoHandler(String appVersion) {
		this.appVersion = appVersion;
		mListeners = new HashMap<String, OnAppInfoReceivedListener>();		
	}
	
	public Map<String, OnAppInfoReceivedListener> getListeners() {
		return mListeners;
	}
	
	public void addListener(OnAppInfoReceivedListener listener) {
		// Null clears every listener; otherwise the listener is stored under its class name and
		// replaces any earlier one of that class.
		if (listener == null) {
			mListeners.clear();
		} else {
			mListeners.put(listener.getClass().getName(), listener);
		}
	}

	@Override
	public void run() {
		try {
			AppInfoBean appInfo = WSController.getAppInfo(appVersion);
			for (OnAppInfoReceivedListener listener : mListeners.values()) {
				listener.onAppInfoReceived(appInfo);
			}
		} catch (AppInfoException exception) {
			for (OnAppInfoReceivedListener listener : mListeners.values()) {
				listener.onAppInfoReceivedException(exception);
			}
		}
	}	
}
