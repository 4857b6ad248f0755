/*
 * Fetches from the REST server the publisher years for a document type, and then the publisher
 * numbers within one year, and hands the results to registered listeners. Each public call builds
 * a URL from the configured server and the shared REST path, sends an authorized GET through the
 * shared Volley queue, and returns at once. The outcome arrives later in a callback. A body that
 * parses as a JSON array of strings goes to every listener along with the query arguments, so a
 * listener can match the answer to its request. Transport errors and unparseable bodies both reach
 * listeners through onError as a readable message.
 */
package rs.paragraf.android.paragraflex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.rest.util.JacksonUtil;
import rs.paragraf.android.paragraflex.rest.util.VolleyErrorHelper;

public class DocumentTypeHandler extends LexHandler {

    /**
     * Listeners keyed by their class name, created lazily by addListener. It stays null until the
     * first addListener call, and every notify method checks for that.
     */
    private Map<String, DocumentTypeListener> mListeners;

    public DocumentTypeHandler() {
    }

    /**
     * Get publisher year list for the specific document type.
     *
     * @param documentTypeId
     */
    public void listPublisherYears(final Integer documentTypeId) {
        // Example: with documentTypeId 7 the request goes to the server URL plus the REST path
        // plus "/documentType/7/year".
        final String uri = getUrl() +  PATH_REST  + "/documentType/" + documentTypeId + "/year";
        // This three-argument StringRequest constructor sends a GET. Volley delivers both
        // callbacks on the main thread.
        final StringRequest req = new StringRequest(
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        VolleyLog.v("Response:%n %s", response);
                        try {
                            // The body must be a JSON array of strings, for example
                            // ["2019","2020"]. Anything else throws and falls through to the catch
                            // below.
                            List<String> publisherYears = JacksonUtil.getObjectMapper().readValue(
                                    response,
                                    new TypeReference<ArrayList<String>>() {
                                    });
                            notifyPublisherYearsReceived(publisherYears, documentTypeId);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            notifyError(Lex.getContext().getResources().getString(
                                    R.string.error_server_unreachable));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network, HTTP and timeout failures are turned into a message by
                        // VolleyErrorHelper, using the application context.
                        notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it sends the request, so the credentials stored at
                // that moment are used, not those stored when the call was made.
                return generateAuthorizationHeader();
            }
        };
        // The request is tagged with the package name, so cancelPendingRequests() without
        // arguments can cancel it.
        VolleyRequestManager.INSTANCE.addToRequestQueue(req);
    }

    /**
     * Get publisher number list for the specific document type and publisher year.
     *
     * @param documentTypeId
     * @param publisherYear
     */
    public void listPublisherNumbers(final Integer documentTypeId, final String publisherYear) {
        // The year is inserted into the path as given and is not encoded. Example: type 7 and year
        // "2020" give ".../documentType/7/2020/number".
        final String uri = getUrl() +  PATH_REST  + "/documentType/" + documentTypeId + "/" + publisherYear +
                "/number";
        final StringRequest req = new StringRequest(
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        VolleyLog.v("Response:%n %s", response);
                        try {
                            List<String> publisherNumbers = JacksonUtil.getObjectMapper().readValue(
                                    response,
                                    new TypeReference<ArrayList<String>>() {
                                    });
                            // The year is passed back together with the numbers, so a listener can
                            // tell which year the list belongs to.
                            notifyPublisherNumbersReceived(publisherNumbers, documentTypeId, publisherYear);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            notifyError(Lex.getContext().getResources().getString(
                                    R.string.error_server_unreachable));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return generateAuthorizationHeader();
            }
        };
        VolleyRequestManager.INSTANCE.addToRequestQueue(req);
    }

    private void notifyPublisherYearsReceived(final List<String> publisherYears, final Integer documentTypeId) {
        // If no listener was ever added, results and errors are dropped silently.
        if (mListeners != null) {
            for (DocumentTypeListener listener :  mListeners.values()) {
                listener.onPublisherYearsReceived(publisherYears, documentTypeId);
            }
        }
    }

    private void notifyPublisherNumbersReceived(final List<String> publisherNumbers, final Integer documentTypeId, final String publisherYear) {
        if (mListeners != null) {
            for (DocumentTypeListener listener : mListeners.values()) {
                listener.onPublisherNumbersReceived(publisherNumbers, documentTypeId, publisherYear);
            }
        }
    }

    private void notifyError(final String message) {
        if (mListeners != null) {
            for (DocumentTypeListener listener :  mListeners.values()) {
                listener.onError(message);
            }
        }
    }

	/**
	 * Registers a listener, replacing any earlier listener of the same class, because the map key
	 * is the class name. Passing null removes all listeners.
	 */
	public void addListener(final DocumentTypeListener listener) {
    	if (null == mListeners) {
    		mListeners = new HashMap<>();
    	}
        if (null == listener) {
            mListeners.clear();
        } else {
            mListeners.put(listener.getClass().getName(), listener);
        }
	}

	/**
	 * Callbacks for the asynchronous calls above. Each call ends in exactly one of these methods,
	 * for every registered listener.
	 */
	public static interface DocumentTypeListener {

        public void onPublisherYearsReceived(List<String> publisherYears, Integer documentTypeId);

        public void onPublisherNumbersReceived(List<String> publisherNumbers, Integer documentTypeId, String publisherYear);

        public void onError(String message);
    }
}
