/*
 * Stand-in for the SOAP client library's SoapPrimitive: a parsed leaf element and its text.
 */
package org.ksoap2clone.serialization;

public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** The element text. */
    @Override
    public String toString() {
        return value;
    }
}
