package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.ActPartsBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * One-shot worker thread that fetches the act parts of one document.
 */
public class ActPartsHandler extends Thread {
	/**
	 * Notifiers when relations data completes.
	 */
	public interface OnActPartsReceivedListener {
		/**
		 * Should handle relation data and return.
		 */
		void onActPartsReceived(ActPartsBean actParts);
		/**
		 * Should handle 'exception thrown' and return.
		 */
		void onActPartsException(RelationException exception);
	}

	int mDocumentId;
	
	private Map<String, OnActPartsReceivedListener> mListeners;
		
	public ActPartsHandler(int documentId) {
		mDocumentId = documentId;
		mListeners = new HashMap<String, OnActPartsReceivedListener>();		
	}
	
	@Override
	public void run() {		
		try {
			// Listeners are notified on this worker thread once the call returns, so they must
			// post any UI work themselves.
			ActPartsBean actParts = WSController.
					getRelationActParts(mDocumentId);
			for (OnActPartsReceivedListener listener : mListeners.values()) {
				listener.onActPartsReceived(actParts);
			}
		} catch (RelationException exception) {			
			for (OnActPartsReceivedListener listener : mListeners.values()) {
				listener.onActPartsException(exception);
			}
		}
	}
	
	public Map<String, OnActPartsReceivedListener> getListeners() {
		return mListeners;
	}
	
	/**
	 * A listener to notify when logic on server completes.
	 * 
	 * Could be null to clear the list.
	 */
	public void addListener(OnActPartsReceivedListener listener) {
		if (listener == null) {
			mListeners.clear();
		} else {
			// One listener per class name; a later one of the same class replaces the earlier one.
			mListeners.put(listener.getClass().getName(), listener);
		}
	}		
}
