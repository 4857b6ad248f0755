/*
 * Holds what the REST handlers share: header names, path fragments under the REST root, the server
 * base URL taken from preferences, and the Basic authorization header built from the stored
 * username and password.
 */
package rs.paragraf.android.paragraflex.rest;

import java.util.HashMap;
import java.util.Map;

import org.kobjects.base64.Base64;

import rs.paragraf.android.paragraflex.common.utils.Preferences;

abstract class LexHandler {
    
    // Headers
    protected static final String HEADER_AUTH = "Authorization";
    protected static final String HEADER_COUNT = "Rows-Count";
    protected static final String HEADER_ACCEPT = "Accept";
    protected static final String HEADER_APPLICATION_JSON = "application/json";
    
    // URLs
    static final String PATH_REST = "/webservice/lexsecure/rest";
    /**
     * The %1$s placeholders are filled with String.format, for example with a document or list id.
     */
    static final String PATH_DOCUMENT = "/document/%1$s";
    static final String PATH_DOCUMENTS = "/document";
    static final String PATH_DOCUMENTS_GET_LIST_IDS = "/document/listids";
    static final String PATH_DOCUMENT_GET_LIST_IDS = "/document/%1$s/listids";
    static final String PATH_DOCUMENTS_INLIST = "/document/inlist";
    static final String PATH_MYLIST = "/mylist";
    static final String PATH_LIST = "/mylist/%1$s";
    static final String PATH_MYLIST_ALL = "/mylist/all";

    /**
     * Read on every call, so a change of server domain in preferences applies to the next request
     * built.
     */
    protected String getUrl() {
        return Preferences.getServerDomain().mUrl;
    }

    /**
     * Returns a new, mutable map each time. It is empty when either credential is missing, and
     * then requests go out without authorization.
     */
    protected Map<String, String> generateAuthorizationHeader() {
        Map<String, String> headers = new HashMap<String, String>();
        final String username = Preferences.getUsername();
        final String password = Preferences.getPassword();

        if (username != null && password != null) {
            StringBuffer auth = new StringBuffer(username);
            auth.append(':').append(password);

            // Example: username "a" and password "b" give "a:b", which is encoded as "Basic YTpi".
            // The bytes use the platform default charset.
            byte[] raw = auth.toString().getBytes();
            auth.setLength(0);
            auth.append("Basic ");
            // This overload appends the Base64 text to the buffer, which was just reset to hold
            // only the "Basic " prefix.
            Base64.encode(raw, 0, raw.length, auth);
            headers.put(HEADER_AUTH, auth.toString());
        }
        return headers;
    }
}
