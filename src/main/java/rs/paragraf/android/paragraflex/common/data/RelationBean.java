/*
 * Serializable wrapper holding a list of RelationType values; the setter keeps the caller's list
 * reference, so changes made to it later are visible through getTypes.
 */
package rs.paragraf.android.paragraflex.common.data;

import java.io.Serializable;
import java.util.List;

import rs.paragraf.android.paragraflex.common.utils.RelationType;

public class RelationBean extends BaseBean implements Serializable {

    private static final long serialVersionUID = 1223182030553000682L;

    private List<RelationType> mTypes;

    /**
     * @return the types
     */
    public List<RelationType> getTypes() {
        return mTypes;
    }

    /**
     * @param types the types to set
     */
    public void setTypes(List<RelationType> types) {
        this.mTypes = types;
    }

}
