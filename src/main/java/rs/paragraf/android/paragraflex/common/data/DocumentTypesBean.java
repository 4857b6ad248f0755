/*
 * Serializable wrapper that carries a list of DocumentTypes values; the setter stores the given
 * list reference as is, so later changes to that list show through getTypes.
 */
package rs.paragraf.android.paragraflex.common.data;

import java.io.Serializable;
import java.util.List;

import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;

public class DocumentTypesBean extends BaseBean implements Serializable {

    private static final long serialVersionUID = 3412289806567620729L;

    private List<DocumentTypes> types;

    /**
     * @return the types
     */
    public List<DocumentTypes> getTypes() {
        return types;
    }

    /**
     * @param types the types to set
     */
    public void setTypes(List<DocumentTypes> types) {
        this.types = types;
    }

}
