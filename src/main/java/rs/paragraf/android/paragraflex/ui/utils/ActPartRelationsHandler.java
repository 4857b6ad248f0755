/*
 * Loads, on its own thread, the documents tied to one act part through
 * WSController.getRelationActPartsDocuments, then delivers the SearchResultBean, or the
 * RelationException, to every registered listener. Document id, node type, act part and the two
 * limits are fixed at construction and passed unchanged to the request. Callbacks run on the
 * worker thread, so listeners must post UI changes themselves.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

public class ActPartRelationsHandler extends Thread {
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
	int mNodeType;
	String mActPart;
	int mLimitFrom;
	int mLimitRange;
		
	private Map<String, OnDocsReceivedListener> mListeners;	
	
	public ActPartRelationsHandler(int documentId, int nodeType,
			String actPart, int limitFrom, int limitRange) {
		mDocumentId = documentId;
		mNodeType = nodeType;
		mActPart = actPart;
		mLimitFrom = limitFrom;
		mLimitRange = limitRange;
		mListeners = new HashMap<String, OnDocsReceivedListener>();
	}
	
	@Override
	public void run() {		
		try {
			// Writes a fixed trace line to standard output each time the request starts.
			System.out.println("ActPartRelationsHandler");
			SearchResultBean relation = WSController.getRelationActPartsDocuments(
					mDocumentId, mNodeType, mActPart, mLimitFrom, mLimitRange);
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
			// Keyed by class name, so a later listener of the same class replaces an earlier one;
			// null clears every listener.
			mListeners.put(listener.getClass().getName(), listener);
		}
	}	
}
