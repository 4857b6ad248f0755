/*
 * Keeps a process-wide list of recently used documents in a static field and records each use by
 * writing the document through DocumentDao. The list and the database write are separate: used()
 * does not add to the in-memory list.
 */
package rs.paragraf.android.paragraflex.common.data;

import java.io.Serializable;
import java.util.ArrayList;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.persistence.DocumentDao;

public class LastUsedBean implements Serializable {

    private static final long serialVersionUID = 4629892895649473051L;

    private static ArrayList<DocumentBean> mLastUsed = new ArrayList<DocumentBean>();

    /**
     * @return the lastUsed
     */
    public static ArrayList<DocumentBean> getLastUsed() {
        return mLastUsed;
    }

    /**
     * @param lastUsed the lastUsed to set
     */
    public static void setLastUsed(ArrayList<DocumentBean> lastUsed) {
        // Null is turned into an empty list, so getLastUsed never returns null.
        mLastUsed = lastUsed == null ? new ArrayList<DocumentBean>() : lastUsed;
    }

    public static void used(DocumentBean documentBean) {
        DocumentDao model = new DocumentDao(Lex.getContext());
        model.open();
        model.insertDocument(documentBean);
        model.close();
    }
}
