/*
 * Stand-in for the SOAP client library's SoapObject: a named element in a namespace with an
 * ordered list of named properties. Requests are built from it; parsed complex elements become
 * SoapObjects whose property values are SoapObject, SoapPrimitive or null (a nil element).
 */
package org.ksoap2clone.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    SoapObject addProperty(String name, Object value) {
        return addProperty(new PropertyInfo(name, value));
    }

    PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public String getPropertyAsString(int index) {
        return getProperty(index).toString();
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** Value of the first property called name; throws if there is none. A nil value throws NPE. */
    public String getPropertyAsString(String name) {
        PropertyInfo info = find(name);
        if (info == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return info.getValue().toString();
    }

    /** Like getPropertyAsString, but "" when absent (and "null" for a nil value). */
    public String getPropertySafelyAsString(String name) {
        PropertyInfo info = find(name);
        return info == null ? "" : String.valueOf(info.getValue());
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.getName())) {
                return info;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            sb.append(info.getName()).append('=').append(info.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }
}
