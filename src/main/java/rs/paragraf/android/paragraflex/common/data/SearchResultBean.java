package rs.paragraf.android.paragraflex.common.data;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResultBean extends BaseBean implements Serializable {

    private static final long serialVersionUID = 6998095412525812632L;

    /**
     * Set separately from docs and never derived from docs.size(), so the two can differ; docs is
     * null until set.
     */
    private int count;
    private ArrayList<DocumentBean> docs;

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @return the docs
     */
    public ArrayList<DocumentBean> getDocs() {
        return docs;
    }

    /**
     * @param docs the docs to set
     */
    public void setDocs(ArrayList<DocumentBean> docs) {
        this.docs = docs;
    }
}
