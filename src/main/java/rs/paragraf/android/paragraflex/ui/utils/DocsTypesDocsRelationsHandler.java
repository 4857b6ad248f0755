/*
 * Fetches the document types related to one document from the web service on its own thread and
 * passes the result, or the RelationException, to every listener in the map. Only listeners
 * present when run() iterates the map are notified, and each callback runs on this worker thread
 * rather than on the UI thread.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.DocumentTypesBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

public class DocsTypesDocsRelationsHandler extends Thread {

	int mDocumentId;
	int mDocumentType;
	
	/**
	 * Keyed by the listener's class name, so a second listener of the same class replaces the
	 * first instead of being added beside it.
	 */
	private Map<String, OnDocTypesReceivedListener> mListeners;

	public DocsTypesDocsRelationsHandler(int documentId, int docType) {

		mDocumentId = documentId;
		mDocumentType = docType;
		mListeners = new HashMap<String, OnDocTypesReceivedListener>();
	}

	@Override
	public void run() {

		try {

			DocumentTypesBean bean = WSController.getRelationDocumentsTypes(mDocumentId, mDocumentType);
			
			for (OnDocTypesReceivedListener listener : mListeners.values())
				listener.onDocTypesReceived(bean);

		} catch (RelationException ex) {
			
			for (OnDocTypesReceivedListener listener : mListeners.values())
				listener.onDocTypesException(ex);
		}

	}

	public Map<String, OnDocTypesReceivedListener> getListeners() {
		return mListeners;
	}

	public void addListener(OnDocTypesReceivedListener listener){
		// A null argument empties the map, which removes every listener instead of registering
		// one.
		if(listener==null)
			mListeners.clear();
		else
			mListeners.put(listener.getClass().getName(), listener);
	}

	public interface OnDocTypesReceivedListener {
		public void onDocTypesReceived(DocumentTypesBean bean);

		public void onDocTypesException(RelationException ex);
	}

}
