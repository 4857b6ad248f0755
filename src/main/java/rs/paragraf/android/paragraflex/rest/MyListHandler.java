/*
 * Reads, creates, renames and deletes the user's lists on the REST server, and reports each
 * outcome to registered listeners. Each public method builds a URL and sends a Volley request with
 * a Basic authorization header to the shared queue. The JSON response is parsed with the shared
 * Jackson mapper. The static cache, shared by all instances, is replaced by each successful read
 * and extended by each create. It is not changed by update or delete, so callers that need it
 * current must read again. Parse failures and transport errors both end in onMyListError.
 */
package rs.paragraf.android.paragraflex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kobjects.base64.Base64;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.MyList;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.rest.util.JacksonUtil;
import rs.paragraf.android.paragraflex.rest.util.VolleyErrorHelper;

public class MyListHandler extends LexHandler {

    /**
     * Listeners keyed by class name, created lazily by addListener. It stays null until the first
     * registration.
     */
    private Map<String, MyListListener> mListeners;
    /**
     * Static, so every handler instance and the static getCached see the same last-read lists.
     */
    private static List<MyList> mCache;

    public MyListHandler() {
    }

    /**
     * Requests the user's own lists. A non-null flag adds a "c" query parameter. Example: true
     * yields ".../mylist?c=true", and null yields ".../mylist" with no query.
     */
    public void readMy(final Boolean isCount) {
        final StringBuffer params = new StringBuffer();
        if (isCount != null && !"".equals(isCount)) {
            params.append("&c=").append(isCount);
        }
        // Parameters are built with leading '&' separators, and the first one is turned into '?'
        // so the query string starts correctly.
        if (params.length() > 0 && params.codePointAt(0) == '&') {
            params.delete(0, 1).insert(0, "?");
        }
        final String uri = getUrl() +  PATH_REST  + PATH_MYLIST
                + params.toString();
        read(uri);
    }

    /**
     * Requests all lists, optionally filtered by title. Example: "tax law" yields
     * ".../mylist/all?t=tax%20law". Only spaces are escaped; all other characters are sent as they
     * are.
     */
    public void readAll(final String title) {
        final StringBuffer params = new StringBuffer();
        if (title != null && !"".equals(title)) {
            params.append("&t=").append(title.replace(" ", "%20"));
        }
        if (params.length() > 0 && params.codePointAt(0) == '&') {
            params.delete(0, 1).insert(0, "?");
        }
        final String uri = getUrl() +  PATH_REST  + PATH_MYLIST_ALL
                + params.toString();
        read(uri);
    }

    /**
     * Shared GET path for both read variants. On success the parsed lists replace the cache before
     * listeners are told, so a listener calling getCached sees the new data.
     */
    private void read(final String uri) {
        final StringRequest req = new StringRequest(
                Request.Method.GET,
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        VolleyLog.v("Response:%n %s", response);
                        System.out.println(response);
                        try {
                            List<MyList> list = JacksonUtil.getObjectMapper().readValue(
                                    response,
                                    new TypeReference<ArrayList<MyList>>() {
                                    });
                            // The cache is filled before listeners run. If the body cannot be
                            // parsed as a JSON array of lists, the catch runs, and neither the
                            // cache nor the success callback is touched.
                            cacheList(list);
                            notifyReceived(list);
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
                // Builds the same Basic header as the base class's generateAuthorizationHeader. It
                // is recomputed when Volley sends, from the credentials current at that moment.
                Map<String, String> headers = new HashMap<String, String>();
                final String username = Preferences.getUsername();
                final String password = Preferences.getPassword();

                if (username != null && password != null) {
                    StringBuffer auth = new StringBuffer(username);
                    auth.append(':').append(password);

                    // Example: "a:b" becomes "Basic YTpi". The buffer is cleared and reused to
                    // hold the prefix, and the encoder then appends to it.
                    byte[] raw = auth.toString().getBytes();
                    auth.setLength(0);
                    auth.append("Basic ");
                    Base64.encode(raw, 0, raw.length, auth);
                    headers.put(HEADER_AUTH, auth.toString());
                }
                return headers;

            }
        };
        VolleyRequestManager.INSTANCE.addToRequestQueue(req);
    }

    /**
     * Creates a list with the given title via PUT. The server is expected to return the new list
     * as a JSON object, which is then appended to the cache and sent to listeners.
     */
    public void create(final String title) {
        final String uri = getUrl() +  PATH_REST  + PATH_MYLIST;
        final StringRequest req = new StringRequest(Request.Method.PUT,
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        VolleyLog.v("Response:%n %s", response);
                        System.out.println(response);
                        try {
                            MyList list = JacksonUtil.getObjectMapper().readValue(
                                    response,
                                    MyList.class);
                            // Only the new list is appended, so the cache keeps any lists from the
                            // last read.
                            addToCache(list);
                            notifyCreated(list);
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
            // Volley sends these parameters as a form-encoded body for PUT and POST. Here the body
            // is the title in field "t".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("t", title);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                final String username = Preferences.getUsername();
                final String password = Preferences.getPassword();

                if (username != null && password != null) {
                    StringBuffer auth = new StringBuffer(username);
                    auth.append(':').append(password);

                    byte[] raw = auth.toString().getBytes();
                    auth.setLength(0);
                    auth.append("Basic ");
                    Base64.encode(raw, 0, raw.length, auth);
                    headers.put(HEADER_AUTH, auth.toString());
                }
                return headers;
            }
        };
        VolleyRequestManager.INSTANCE.addToRequestQueue(req);
    }

    public void update(final MyList list) {
        // The list id fills the %1$s placeholder, for example id 5 gives ".../mylist/5". The list
        // must be non-null, because its id is read here.
        final String uri = String.format(getUrl() +  PATH_REST  + PATH_LIST, list.getId());
        final StringRequest req = new StringRequest(
                Request.Method.POST,
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        VolleyLog.v("Response:%n %s", response);
                        System.out.println(response);
                        // The response body is only logged. Listeners get back the same object
                        // that was passed in, carrying the title that was sent, and the cache is
                        // left unchanged.
                        notifyUpdated(list);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Unlike the other requests, this one passes the error's message text to
                        // VolleyErrorHelper rather than the error object.
                        notifyError(VolleyErrorHelper.getMessage(error.getMessage(), Lex.getContext()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The title is read when Volley builds the body, so it reflects the list's title
                // at send time.
                params.put("t", list.getTitle());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                final String username = Preferences.getUsername();
                final String password = Preferences.getPassword();

                if (username != null && password != null) {
                    StringBuffer auth = new StringBuffer(username);
                    auth.append(':').append(password);

                    byte[] raw = auth.toString().getBytes();
                    auth.setLength(0);
                    auth.append("Basic ");
                    Base64.encode(raw, 0, raw.length, auth);
                    headers.put(HEADER_AUTH, auth.toString());
                }
                return headers;
            }
        };
        VolleyRequestManager.INSTANCE.addToRequestQueue(req);
    }

    public void delete(final int id) {
        // DELETE of ".../mylist/{id}". Success carries no data to listeners, and the cache still
        // holds the deleted list until the next read.
        final String uri = String.format(getUrl() +  PATH_REST  + PATH_LIST, Integer.valueOf(id));
        final StringRequest req = new StringRequest(
                Request.Method.DELETE,
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        VolleyLog.v("Response:%n %s", response);
                        System.out.println(response);
                        notifyDeleted();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                final String username = Preferences.getUsername();
                final String password = Preferences.getPassword();

                if (username != null && password != null) {
                    StringBuffer auth = new StringBuffer(username);
                    auth.append(':').append(password);

                    byte[] raw = auth.toString().getBytes();
                    auth.setLength(0);
                    auth.append("Basic ");
                    Base64.encode(raw, 0, raw.length, auth);
                    headers.put(HEADER_AUTH, auth.toString());
                }
                return headers;
            }
        };
        VolleyRequestManager.INSTANCE.addToRequestQueue(req);
    }

    /**
     * Returns the live cached list when one exists, so changes to it affect the cache. Before any
     * read or create it returns a new, empty list that is not stored.
     */
    public static List<MyList> getCached() {
        return mCache != null ? mCache : new ArrayList<MyList>();
    }

    /**
     * Replaces the cache contents in place rather than assigning a new list, so a reference
     * obtained earlier from getCached sees the new contents.
     */
    private void cacheList(final List<MyList> list) {
        if (null == mCache) {
            mCache = new ArrayList<>();
        } else {
            mCache.clear();
        }
        for (MyList mylist : list) {
            mCache.add(mylist);
        }
    }

    /**
     * Creates the cache if no read has happened yet, so a create before any read leaves a cache
     * holding only the new list.
     */
    private void addToCache(final MyList mylist) {
        if (null == mCache) {
            mCache = new ArrayList<>();
        }
        mCache.add(mylist);
    }

    private void notifyReceived(final List<MyList> list) {
        if (mListeners != null) {
            for (MyListListener listener :  mListeners.values()) {
                listener.onMyListReceived(list);
            }
        }
    }

    private void notifyCreated(final MyList list) {
        if (mListeners != null) {
            for (MyListListener listener :  mListeners.values()) {
                listener.onMyListCreated(list);
            }
        }
    }

    private void notifyUpdated(final MyList list) {
        if (mListeners != null) {
            for (MyListListener listener :  mListeners.values()) {
                listener.onMyListUpdated(list);
            }
        }
    }

    private void notifyDeleted() {
        if (mListeners != null) {
            for (MyListListener listener :  mListeners.values()) {
                listener.onMyListDeleted();
            }
        }
    }

    private void notifyError(final String errorMessage) {
        if (mListeners != null) {
            for (MyListListener listener :  mListeners.values()) {
                listener.onMyListError(errorMessage);
            }
        }
    }

	/**
	 * One listener per class: adding a second instance of the same class replaces the first.
	 * Passing null clears every registered listener.
	 */
	public void addListener(final MyListListener listener) {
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
	 * Callbacks for the asynchronous operations. Each request ends in one success method or in
	 * onMyListError, called on every registered listener.
	 */
	public static interface MyListListener {

        /**
         * Callback when {@link List} is received successfully.
         *
         * @param list List of user lists
         */
        public void onMyListReceived(List<MyList> list);

        /**
         * Callback when {@link MyList} is created successfully.
         * 
         * @param my_list
         */
        public void onMyListCreated(MyList my_list);
        
        /**
         * Callback when {@link MyList} is updated successfully.
         */
        public void onMyListUpdated(MyList my_list);
        
        /**
         * Callback when {@link List} is deleted successfully.
         */
        public void onMyListDeleted();

        /**
         * Callback when error occurs.
         */
        public void onMyListError(final String error);
    }
}
