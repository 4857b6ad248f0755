/*
 * Stand-in for the SOAP client library's PropertyInfo: the name, value and declared type of one
 * property (a request argument, a KvmSerializable field, or a parsed child element).
 */
package org.ksoap2clone.serialization;

public class PropertyInfo {
    /** Declared types; typed as raw Class because callers pass them to Class parameters. */
    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class BOOLEAN_CLASS = Boolean.class;

    private String name;
    private Object value;
    private Object type;

    public PropertyInfo() {
    }

    PropertyInfo(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
