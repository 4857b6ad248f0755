/*
 * Requests, on its own thread, the documents related to an act node through
 * WSController.getRelationDocumentsForActNode, then hands the SearchResultBean, or the
 * RelationException, to every registered listener. The four constructor values are stored once and
 * passed unchanged to that request. Callbacks run on the worker thread, so listeners post UI work
 * themselves, and registration should happen before start.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

public class ActNodeDocsRelationsHandler extends Thread {
	/**
	 * Notifiers when relations data completes.
	 */
	public interface OnDocsReceivedListener {
		/**
		 * Should handle relation data and return.
		 */
		void onDocsReceived(SearchResultBean relation);
		/**
		 * Should handle 'exception thrown' and return.
		 */
		void onDocsException(RelationException exception);
	}

	int mDocumentId;
	int mDocumentType;
	int mLimitFrom;
	int mLimitRange;
	
	private Map<String, OnDocsReceivedListener> mListeners;
		
	public ActNodeDocsRelationsHandler(int documentId, int docType,
			int limitFrom, int limitRange) {
		mDocumentId = documentId;
		mDocumentType = docType;
		mLimitFrom = limitFrom;
		mLimitRange = limitRange;
		mListeners = new HashMap<String, OnDocsReceivedListener>();
	}
	
	@Override
	public void run() {		
		try {
			SearchResultBean relation = WSController.
					getRelationDocumentsForActNode(mDocumentId, mDocumentType,
							mLimitFrom, mLimitRange);
			// With no listeners registered, the result is discarded.
			for (OnDocsReceivedListener listener : mListeners.values()) {
				listener.onDocsReceived(relation);
			}
		} catch (RelationException exception) {			
			for (OnDocsReceivedListener listener : mListeners.values()) {
				listener.onDocsException(exception);
			}
		}
	}
	
	public Map<String, OnDocsReceivedListener> getListeners() {
		return mListeners;
	}
	
	/**
	 * A listener to notify when logic on server completes.
	 * 
	 * Could be null to clear the list.
	 */
	public void addListener(OnDocsReceivedListener listener) {
		if (listener == null) {
			mListeners.clear();
		} else {
			// The map key is the listener's class name, so only one listener per class is kept;
			// null empties the map.
			mListeners.put(listener.getClass().getName(), listener);
		}
	}	
}
