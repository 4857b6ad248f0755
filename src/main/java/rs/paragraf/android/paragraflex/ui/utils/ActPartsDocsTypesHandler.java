package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.DocumentTypesBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

/**
 * One-shot worker thread that fetches the document types for one act part.
 */
public class ActPartsDocsTypesHandler extends Thread {
	/**
	 * Notifiers when document types data completes.
	 */
	public interface OnDocTypesReceivedListener {
		/**
		 * Should handle relation data and return.
		 */
		void onDocTypesReceived(DocumentTypesBean docTypes);
		/**
		 * Should handle 'exception thrown' and return.
		 */
		void onDocTypesException(RelationException exception);
	}

	int mDocumentId;
	String mActPart;

	private Map<String, OnDocTypesReceivedListener> mListeners;
		
	public ActPartsDocsTypesHandler(int documentId, String actPart) {
		mDocumentId = documentId;
		mActPart = actPart;
		mListeners = new HashMap<String, OnDocTypesReceivedListener>();		
	}
	
	@Override
	public void run() {		
		try {
			// Only listeners registered before this call returns are notified; callbacks run on
			// this thread.
			DocumentTypesBean docTypes = WSController.getRelationActPartsTypes(
					mDocumentId, mActPart);
			for (OnDocTypesReceivedListener listener : mListeners.values()) {
				listener.onDocTypesReceived(docTypes);
			}
		} catch (RelationException exception) {			
			for (OnDocTypesReceivedListener listener : mListeners.values()) {
				listener.onDocTypesException(exception);
			}
		}
	}
	
	public Map<String, OnDocTypesReceivedListener> getListeners() {
		return mListeners;
	}
	
	/**
	 * A listener to notify when logic on server completes.
	 * 
	 * Could be null to clear the list.
	 */
	public void addListener(OnDocTypesReceivedListener listener) {
		if (listener == null) {
			mListeners.clear();
		} else {
			// Keyed by class name: a second listener of the same class replaces the first. Null
			// clears every listener.
			mListeners.put(listener.getClass().getName(), listener);
		}
	}		
}
