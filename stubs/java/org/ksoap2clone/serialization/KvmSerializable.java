/*
 * Stand-in for the SOAP client library's KvmSerializable: an object the envelope writes as a
 * nested element, one child element per indexed property.
 */
package org.ksoap2clone.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
    /** Value of property index (written as the child element's content). */
    Object getProperty(int index);

    int getPropertyCount();

    /** Fills info with the name and declared type of property index. */
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    void setProperty(int index, Object value);
}
