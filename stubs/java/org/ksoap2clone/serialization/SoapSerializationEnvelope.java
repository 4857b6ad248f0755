/*
 * Stand-in for the SOAP client library's SoapSerializationEnvelope: writes the SOAP 1.1 request
 * envelope from a SoapObject and parses the response envelope into SoapObject /
 * SoapPrimitive trees or a SoapFault.
 */
package org.ksoap2clone.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Writes the request and reads the response much as the library's envelope does, with these
 * differences: the constructor ignores its version, so only the SOAP 1.1 namespaces are ever
 * written. Writing returns a String and parsing reads an InputStream, where the library's write
 * and parse take an XmlSerializer and an XmlPullParser.
 */
public class SoapSerializationEnvelope {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    /** When true, xsi:type is written only where a value's class differs from its declared type. */
    public boolean implicitTypes;
    /** The parsed body content: a SoapObject, a SoapPrimitive, a SoapFault, or null. */
    public Object bodyIn;
    /** The request body set by setOutputSoapObject. */
    public Object bodyOut;

    /** The version is 110 (SOAP 1.1), the only one the app uses. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The response: the body element's children. None gives null, one gives that child, several
     * give a Vector of them. A fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        // A body that is not a SoapObject, such as a SoapPrimitive, is returned as it is. The
        // library casts bodyIn to KvmSerializable at this point, so such a body makes it throw
        // ClassCastException instead.
        if (!(bodyIn instanceof SoapObject)) {
            return bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        int count = body.getPropertyCount();
        if (count == 0) {
            return null;
        }
        if (count == 1) {
            return body.getProperty(0);
        }
        Vector<Object> all = new Vector<Object>();
        for (int i = 0; i < count; i++) {
            all.add(body.getProperty(i));
        }
        return all;
    }

    // ---- writing ----

    /** The request envelope as XML text. */
    public String write() {
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
        out.append("<v:Header />");
        out.append("<v:Body>");
        if (bodyOut instanceof SoapObject) {
            SoapObject request = (SoapObject) bodyOut;
            out.append("<n0:").append(request.getName());
            if (request.getNamespace() != null) {
                out.append(" xmlns:n0=\"").append(escape(request.getNamespace())).append('"');
            }
            out.append('>');
            writeSoapObjectContent(out, request);
            out.append("</n0:").append(request.getName()).append('>');
        } else if (bodyOut instanceof KvmSerializable) {
            writeKvmContent(out, (KvmSerializable) bodyOut);
        }
        out.append("</v:Body>");
        out.append("</v:Envelope>");
        return out.toString();
    }

    private void writeSoapObjectContent(StringBuilder out, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = object.getPropertyInfo(i);
            writeElement(out, info.getName(), info.getValue(), info.getType());
        }
    }

    private void writeKvmContent(StringBuilder out, KvmSerializable object) {
        Hashtable<Object, Object> hints = new Hashtable<Object, Object>();
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(i, hints, info);
            writeElement(out, info.getName(), object.getProperty(i), info.getType());
        }
    }

    /** One unqualified element holding value. */
    private void writeElement(StringBuilder out, String name, Object value, Object declaredType) {
        out.append('<').append(name);
        if (value == null) {
            out.append(" i:null=\"true\" />");
            return;
        }
        String xsdType = xsdType(value);
        if (xsdType != null && (!implicitTypes || (declaredType != null && declaredType != value.getClass()))) {
            out.append(" i:type=\"d:").append(xsdType).append('"');
        }
        out.append('>');
        if (value instanceof SoapObject) {
            writeSoapObjectContent(out, (SoapObject) value);
        } else if (value instanceof KvmSerializable) {
            writeKvmContent(out, (KvmSerializable) value);
        } else {
            out.append(escape(value.toString()));
        }
        out.append("</").append(name).append('>');
    }

    private static String xsdType(Object value) {
        if (value instanceof String) return "string";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        return null;
    }

    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- parsing ----

    /** Reads a response envelope into bodyIn. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);

        bodyIn = null;
        parser.nextTag();
        if (!"Envelope".equals(parser.getName())) {
            throw new XmlPullParserException("expected Envelope, found " + parser.getName(), parser, null);
        }
        // Skip the Header (if any) up to the Body.
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            skipSubtree(parser);
        }
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("no Body in envelope", parser, null);
        }
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Fault".equals(parser.getName())) {
                bodyIn = readFault(parser);
            } else {
                bodyIn = readValue(parser);
            }
        }
    }

    /** At a START_TAG: the element as SoapObject (children or empty), SoapPrimitive (text) or null (nil). */
    private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        boolean nil = isNil(parser);

        SoapObject object = new SoapObject(namespace, name);
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                String childName = parser.getName();
                object.addProperty(childName, readValue(parser));
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT
                    || event == XmlPullParser.ENTITY_REF) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (nil) {
            return null;
        }
        if (!hasChildren && text.toString().trim().length() > 0) {
            return new SoapPrimitive(namespace, name, text.toString());
        }
        return object;
    }

    private static boolean isNil(XmlPullParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if ("nil".equals(attr) || "null".equals(attr)) {
                String value = parser.getAttributeValue(i);
                return "true".equals(value) || "1".equals(value);
            }
        }
        return false;
    }

    /** At the Fault START_TAG: its faultcode and faultstring. */
    private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String reason = null;
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("faultcode".equals(name)) {
                code = parser.nextText();
            } else if ("faultstring".equals(name)) {
                reason = parser.nextText();
            }
        }
        // Only faultcode and faultstring are kept. The library's SoapFault also reads faultactor
        // and the detail element, which this stub skips.
        return new SoapFault(code, reason);
    }

    private static void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }
}
