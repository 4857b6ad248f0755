/*
 * Builds the parameters of a document search as an ordered list of typed, named values that a
 * ksoap2-style serializer walks by index. The serializer gets the slot count from
 * getPropertyCount, then calls getPropertyInfo for each slot's type and name and getProperty for
 * its value, so list position sets the order of the fields. The constructor fixes that order once.
 * The named setters then write straight to hard-coded positions, so the add calls and the setter
 * indices must change together.
 */
package rs.paragraf.android.paragraflex.ws.util;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2clone.serialization.KvmSerializable;
import org.ksoap2clone.serialization.PropertyInfo;

/**
 * Služi za pripremu parametara koji se prosleđuju prilikom traženja dokumenta.
 *
 */
public class SearchRequestData implements KvmSerializable {
    /**
     * Holds eleven entries once the constructor returns, and no method adds or removes any, which
     * keeps the fixed indices used by the setters in range.
     */
    private final ArrayList<SearchRequestField> fields;

    public SearchRequestData(int documentType, String title,
                             String keywords, boolean amendments,
                             int level, int actType, int sortType,
                             int limitFrom, int limitRange,
                             String publisherYear, String publisherNumber) {
        fields = new ArrayList<>();

        // Position is the contract the setters rely on: limitFrom 0, limitRange 1, documentType 2,
        // sortType 3, title 4, keywords 5, amendments 6, level 7, actType 8, publisherYear 9,
        // publisherNumber 10. Swapping two add calls swaps which field a setter overwrites.
        fields.add(new SearchRequestField(PropertyInfo.INTEGER_CLASS, "limitFrom", limitFrom));
        fields.add(new SearchRequestField(PropertyInfo.INTEGER_CLASS, "limitRange", limitRange));
        fields.add(new SearchRequestField(PropertyInfo.INTEGER_CLASS, "documentType", documentType));
        fields.add(new SearchRequestField(PropertyInfo.INTEGER_CLASS, "sortType", sortType));
        fields.add(new SearchRequestField(PropertyInfo.STRING_CLASS, "title", title));
        fields.add(new SearchRequestField(PropertyInfo.STRING_CLASS, "keywords", keywords));
        fields.add(new SearchRequestField(PropertyInfo.BOOLEAN_CLASS, "amendments", amendments));
        fields.add(new SearchRequestField(PropertyInfo.INTEGER_CLASS, "level", level));
        fields.add(new SearchRequestField(PropertyInfo.INTEGER_CLASS, "actType", actType));
        fields.add(new SearchRequestField(PropertyInfo.INTEGER_CLASS, "publisherYear", publisherYear));
        fields.add(new SearchRequestField(PropertyInfo.INTEGER_CLASS, "publisherNumber", publisherNumber));
    }

    @Override
    public Object getProperty(int index) {
        Object value;
        try {
            // The int and boolean arguments were boxed when stored, so this returns Integer,
            // Boolean or String objects. An index outside 0 to size minus one prints the stack
            // trace and yields null.
            value = fields.get(index).value;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            value = null;
        }
        return value;
    }

    @Override
    public int getPropertyCount() {
        return fields.size();
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        try {
            // The properties table is not consulted. On a bad index, info keeps whatever type and
            // name it already had.
            info.setType(fields.get(index).type);
            info.setName(fields.get(index).name);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        try {
            // Replaces only the value, leaving the type and name set by the constructor. An
            // out-of-range index is dropped without a trace.
            fields.get(index).value = value;
        } catch (IndexOutOfBoundsException e) {
            // nepostojeći indeks se ignoriše
        }
    }

    /**
     * Podešava vrednost prvog dokumenta za traženje.
     * @param limitFrom Broj prvog dokumenta za traženje.
     */
    public void setLimitFrom(int limitFrom) {
        // Looks the field up by position rather than by name, so this only stays right while
        // limitFrom is added first in the constructor.
        fields.get(0).value = limitFrom;
    }

    /**
     * Podešava broj dokumenata koji će biti prikazan.
     * @param limitRange Broj dokumenta.
     */
    public void setLimitRange(int limitRange) {
        fields.get(1).value = limitRange;
    }

    /**
     * Podešava tip dokumenta na osnovu ID-a.
     * @param typeID ID tipa dokumenta.
     */
    public void setDocumentTypeID(int typeID) {
        fields.get(2).value = typeID;
    }

    /**
     * Podešava tip sortiranja na osnovu ID-a.
     * @param typeID ID tipa sortiranja.
     */
    public void setSortTypeID(int typeID) {
        fields.get(3).value = typeID;
    }

    public void setTitle(String title) {
        fields.get(4).value = title;
    }

    public void setKeywords(String keywords) {
        fields.get(5).value = keywords;
    }

    public void setLevel(int level) {
        fields.get(7).value = level;
    }

    public void setActType(int actType) {
        fields.get(8).value = actType;
    }

    /**
     * A non-static inner class with package-private mutable fields, which lets the outer class
     * assign value directly.
     */
    private class SearchRequestField {
        Class<?> type;
        String name;
        Object value;

        SearchRequestField(Class type, String name, Object value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }
}
