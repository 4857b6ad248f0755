/*
 * Stand-in for the SOAP client library's SoapFault: a Fault element from a response body,
 * thrown by SoapSerializationEnvelope.getResponse().
 */
package org.ksoap2clone.serialization;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
