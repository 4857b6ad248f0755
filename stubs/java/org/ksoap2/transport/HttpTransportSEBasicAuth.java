/*
 * Stand-in for the SOAP client's HTTP transport with Basic authentication: POSTs the envelope
 * over HttpURLConnection and parses the reply into the envelope.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.kobjects.base64.Base64;
import org.ksoap2clone.serialization.SoapFault;
import org.ksoap2clone.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSEBasicAuth {

    /** Basic-auth credentials; with either one null no Authorization header is sent. */
    public static class User {
        final String username;
        final String password;

        public User(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    private final String url;
    private final int timeout;
    private final User user;

    /** When true, requestDump and responseDump keep the raw XML of the last call. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSEBasicAuth(String url, int timeoutMs, User user) {
        this.url = url;
        this.timeout = timeoutMs;
        this.user = user;
    }

    /**
     * Sends the envelope's request and stores the parsed reply in envelope.bodyIn. A non-2xx
     * status throws IOException("HTTP request " + status), except a 500 whose body is a SOAP Fault.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope)
            throws IOException, XmlPullParserException {
        String request = envelope.write();
        byte[] body = request.getBytes(StandardCharsets.UTF_8);
        requestDump = debug ? request : null;
        responseDump = null;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
            if (user != null && user.username != null && user.password != null) {
                byte[] raw = (user.username + ":" + user.password).getBytes(StandardCharsets.UTF_8);
                StringBuffer auth = new StringBuffer("Basic ");
                Base64.encode(raw, 0, raw.length, auth);
                connection.setRequestProperty("Authorization", auth.toString());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            byte[] reply = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
            if (debug) {
                responseDump = new String(reply, StandardCharsets.UTF_8);
            }

            if (ok) {
                envelope.parse(new ByteArrayInputStream(reply));
                return;
            }
            if (status == 500 && reply.length > 0) {
                // A server error may carry a SOAP Fault; anything else is a plain HTTP failure.
                try {
                    envelope.parse(new ByteArrayInputStream(reply));
                    if (envelope.bodyIn instanceof SoapFault) {
                        return;
                    }
                } catch (XmlPullParserException notXml) {
                    // fall through
                }
            }
            envelope.bodyIn = null;
            throw new IOException("HTTP request " + status);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in == null) {
            return bytes.toByteArray();
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
