/*
 * Fetches one slice of a document's history relations from the web service on its own thread and
 * hands the SearchResultBean, or the RelationException, to each listener in the map. Only
 * listeners present when run() iterates the map are notified, and every callback runs on this
 * worker thread rather than on the UI thread.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

public class HistoryRelationsHandler extends Thread {

	int mDocumentId;
	/**
	 * Both limit values are passed unchanged to WSController.getRelationHistory together with the
	 * document id.
	 */
	int mLimitFrom;
	int mLimitRange;
	
	/**
	 * Keyed by listener class name, so one listener per class is kept and re-adding a listener of
	 * the same class overwrites it.
	 */
	private Map<String, OnDocsReceivedListener> mListeners;

	public HistoryRelationsHandler(int documentId, int limitFrom, int limitRange) {

		mDocumentId = documentId;
		mLimitFrom = limitFrom;
		mLimitRange = limitRange;
		mListeners = new HashMap<String, OnDocsReceivedListener>();
	}

	@Override
	public void run() {

		try {

			SearchResultBean bean = WSController.getRelationHistory(mDocumentId, mLimitFrom, mLimitRange);
			
			for (OnDocsReceivedListener listener : mListeners.values())
				listener.onDocsReceived(bean);

		} catch (RelationException ex) {
			
			for (OnDocsReceivedListener listener : mListeners.values())
				listener.onDocsException(ex);
		}

	}

	public Map<String, OnDocsReceivedListener> getListeners() {
		return mListeners;
	}

	public void addListener(OnDocsReceivedListener listener){
		// A null argument clears every registered listener.
		if(listener==null)
			mListeners.clear();
		else
			mListeners.put(listener.getClass().getName(), listener);
	}

	public interface OnDocsReceivedListener {
		public void onDocsReceived(SearchResultBean bean);

		public void onDocsException(RelationException ex);
	}

}
