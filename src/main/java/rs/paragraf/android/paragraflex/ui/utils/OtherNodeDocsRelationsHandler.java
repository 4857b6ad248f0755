/*
 * Fetches, on a worker thread, one page of documents related to a given document through another
 * node type. It then passes the result bean, or the RelationException, to every registered
 * listener. Document id, document type, node type and the page window (start offset and range) are
 * fixed at construction. Listeners go into a HashMap keyed by class name and are read when run()
 * iterates, so they are added before start().
 */
package rs.paragraf.android.paragraflex.ui.utils;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.ws.WSController;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;

public class OtherNodeDocsRelationsHandler extends Thread {
    public interface OnDocsReceivedListener {
        void onDocsReceived(SearchResultBean searchResultBean);

        void onDocsException(RelationException e);
    }

    int mDocumentId;
    int mDocumentType;
    int mNodeType;
    int mLimitFrom;
    int mLimitRange;

    public OtherNodeDocsRelationsHandler(final int documentId, final int documentType, final int nodeType, final int limitFrom,
                                         final int limitRange) {
        mDocumentId = documentId;
        mDocumentType = documentType;
        mNodeType = nodeType;
        mLimitFrom = limitFrom;
        mLimitRange = limitRange;
        mListeners = new HashMap<String, OnDocsReceivedListener>();
    }

    @Override
    public void run() {
        try {
            // A Thread can be started only once, so a new handler is needed for each page or each
            // retry.
            SearchResultBean bean = WSController.getRelationDocumentsForOtherNode(mDocumentId,
                    mDocumentType, mNodeType, mLimitFrom, mLimitRange);
            for (OnDocsReceivedListener l : mListeners.values())
                l.onDocsReceived(bean);
        } catch (RelationException e) {
            for (OnDocsReceivedListener l : mListeners.values())
                l.onDocsException(e);
        }
    }

    public Map<String, OnDocsReceivedListener> getListeners() {
        return mListeners;
    }

    public void addListener(final OnDocsReceivedListener listener) {
        // Null clears the map, and listeners of the same class overwrite each other.
        if (listener == null) {
            mListeners.clear();
            return;
        }
        mListeners.put(listener.getClass().getName(), listener);
    }

    private Map<String, OnDocsReceivedListener> mListeners;
}
