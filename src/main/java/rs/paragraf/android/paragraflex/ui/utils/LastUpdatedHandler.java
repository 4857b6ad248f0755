/*
 * Fetches recently updated documents from the web service on its own thread and passes the outcome
 * to registered listeners. The constructor fixes the paging, sort, document-type and date
 * arguments, and listeners are added before start(). run() hands the same result bean to every
 * listener, or the SearchException if the call fails. Listeners sit in a concurrent map keyed by
 * class name, so the map can be iterated while another thread adds to it.
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.SearchException;

public class LastUpdatedHandler extends Thread {
    int mLimitFrom;
    int mLimitRange;
    int mSortType;
    int mDocType;
    String mDate;

    public LastUpdatedHandler(final int limitFrom, final int limitRange, final int sortType,
                              final int docType, final String date) {
        mLimitFrom = limitFrom;
        mLimitRange = limitRange;
        mSortType = sortType;
        mDocType = docType;
        mDate = date;
        mListeners = new ConcurrentHashMap<String, OnDocsReceivedListener>();
    }

    @Override
    public void run() {
        try {
            SearchResultBean resultBean = WSController.getLastUpdated(mLimitFrom, mLimitRange, mSortType,
                    mDocType, mDate);
            // Callbacks run on this worker thread, not the UI thread.
            for (OnDocsReceivedListener l : mListeners.values())
                l.onDocsReceived(resultBean);
        } catch (SearchException e) {
            for (OnDocsReceivedListener l : mListeners.values())
                l.onDocsException(e);
        }
    }

    public void addListener(final OnDocsReceivedListener listener) {
        // A null argument removes every listener instead of adding one. A second listener of an
        // already registered class replaces the first.
        if (listener == null) {
            mListeners.clear();
            return;
        }
        mListeners.put(listener.getClass().getName(), listener);
    }

    public Map<String, OnDocsReceivedListener> getListeners() {
        return mListeners;
    }

    private Map<String, OnDocsReceivedListener> mListeners;

    public interface OnDocsReceivedListener {
        void onDocsReceived(SearchResultBean searchResultBean);

        void onDocsException(SearchException e);
    }
}
