/*
 * Fetches account data through WSController.getAccountInfo on its own thread and passes the bean,
 * or the RegistrationException, to every registered listener. Callbacks run on this worker thread,
 * so listeners must move UI work to the main thread themselves. Listeners should be added before
 * start so that none miss the result.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.AccountBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RegistrationException;

public class AccountHandler extends Thread {
	/**
	 * 
	 * Implement to receive account data async.
	 *
	 */
	public interface OnAccountListener {
		void onAccountReceived(AccountBean account);
		void onAccountException(RegistrationException exception);
	}	
	
	private Map<String, OnAccountListener> mListeners;
	
	public AccountHandler() {
		mListeners = new HashMap<String, OnAccountListener>();
	}
	
	@Override
	public void run() {
		try {
			AccountBean account = WSController.getAccountInfo();
			for (OnAccountListener listener : mListeners.values()) {
				listener.onAccountReceived(account);
			}
		} catch (RegistrationException exception) {
			for (OnAccountListener listener : mListeners.values()) {
				listener.onAccountException(exception);
			}			
		}
	}
	
	/**
	 * A listener to notify when logic completes.
	 * 
	 * Could be null to clear the list.
	 */
	public void addListener(OnAccountListener listener) {
		if (listener == null) {
			mListeners.clear();
		} else {
			// Keyed by class name: a second listener of the same class replaces the first, and
			// null clears the map.
			mListeners.put(listener.getClass().getName(), listener);
		}
	}	
	
	public Map<String, OnAccountListener> getListeners() {
		return mListeners;
	}	
}
