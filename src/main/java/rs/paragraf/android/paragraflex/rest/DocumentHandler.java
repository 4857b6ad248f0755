/*
 * Sends authenticated document and list requests to the server and reports the outcome to
 * registered DocumentListener objects. Each public method builds a URL from the inherited base URL
 * and path constants and creates a Volley StringRequest. That request's getHeaders override adds a
 * Basic Authorization header from the stored username and password, and the request is then
 * queued. The update methods POST, the delete methods send DELETE, and the getListIds methods GET
 * and parse a JSON set of list ids. Success and failure both come back through the notify methods,
 * which share the listener map that addListener creates on first use. Results reach callers only
 * through these callbacks, never as return values.
 */
package rs.paragraf.android.paragraflex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.kobjects.base64.Base64;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.rest.util.HttpQueryStringBuilder;
import rs.paragraf.android.paragraflex.rest.util.JacksonUtil;
import rs.paragraf.android.paragraflex.rest.util.VolleyErrorHelper;

public class DocumentHandler extends LexHandler {

	/**
	 * Null until the first addListener call, which is why each notify method checks it; keys are
	 * listener class names, so one listener per class is kept.
	 */
	private Map<String,DocumentListener> mListeners;
	
	public DocumentHandler(){
		
	}
	
	/**
	 * Posts one document's membership in the given lists; the ids travel in the query string, and
	 * no body is sent because getBody is not overridden and no params are given.
	 */
	public void update(int document_id, List<Integer> listIds){
		// String.format fills document_id into the placeholder carried by the combined path.
		String uri = String.format(this.getUrl() + PATH_REST + PATH_DOCUMENT, 
				document_id);
		
		StringBuilder query = new StringBuilder();
		// Every list id becomes a repeated lid parameter; for [3, 8] the loop yields
		// "&lid=3&lid=8". A null list throws NullPointerException here, before anything is queued.
		for (Integer lid : listIds){
			query.append("&lid=")
				.append(lid);
		}
		
		// Swaps the leading '&' for '?', so the example becomes "?lid=3&lid=8"; an empty list
		// leaves the query empty, and the URL ends at the document path.
		if (query.length() > 0 && query.codePointAt(0) == '&'){			
			query.delete(0, 1).insert(0,"?");
		}
		uri += query;
		
		StringRequest req = new StringRequest(Method.POST, uri, 
				new Listener<String>() {

				      @Override
				      public void onResponse(String response) {
				            VolleyLog.v("Response:%n %s", response);
					        System.out.println(response);
							// The response text is not inspected; any response Volley accepts as
							// success counts as an update.
							notifyUpdated();
				      }
				}, 
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
            				notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
        				}
        				
				}){
			    // Volley calls this while sending, so the credentials are read from Preferences at
			    // send time, not when update was called; if either one is null, no Authorization
			    // header is added.
			    @Override
				public Map< String, String > getHeaders() throws AuthFailureError {
			    	Map<String,String> headers = new HashMap<String, String>();
			    	
			    	String username = Preferences.getUsername();
			    	String password = Preferences.getPassword();
			    	if (username != null && password != null){
				    	StringBuffer buf = new StringBuffer(username);
				    	buf.append(':').append(password);
				    	// getBytes() with no argument uses the platform default charset, so
				    	// non-ASCII credentials are encoded by that charset before Base64.
				    	byte[] raw = buf.toString().getBytes();
				    	// The buffer is cleared and refilled with the prefix so that Base64.encode
				    	// appends the encoded bytes right after "Basic "; user "ana" with password
				    	// "x" gives "Basic YW5hOng=".
				    	buf.setLength(0);
				    	buf.append("Basic ");
				    	Base64.encode(raw, 0, raw.length, buf);
				    	
				    	headers.put(HEADER_AUTH, buf.toString());
			    	}
    				return headers;
				}
			};
		
		VolleyRequestManager.INSTANCE.addToRequestQueue(req);
	}
	
	/**
	 * Posts several documents against several lists in one request; unlike the single-document
	 * form, the ids go in the request body as form data rather than in the URL.
	 */
	public void update(List<Integer> documentIds, List<Integer> listIds){
		String uri = this.getUrl() + PATH_REST + PATH_DOCUMENTS;
		
		StringRequest req = new StringRequest(Method.POST, uri, 
				new Listener<String>() {
					
				      @Override
				      public void onResponse(String response) {
				            VolleyLog.v("Response:%n %s", response);
					    System.out.println(response);
					    notifyUpdated();
				      }
				}, 
				new ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
	    				notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
					}
					
				}){
				@Override
				public Map< String, String > getHeaders() throws AuthFailureError {
					Map<String,String> headers = new HashMap<String, String>();
					
					String username = Preferences.getUsername();
					String password = Preferences.getPassword();
					if (username != null && password != null){
						StringBuffer buf = new StringBuffer(username);
						buf.append(':').append(password);
						byte[] raw = buf.toString().getBytes();
						buf.setLength(0);
						buf.append("Basic ");
						Base64.encode(raw, 0, raw.length, buf);
						
						headers.put(HEADER_AUTH, buf.toString());
					}
					return headers;
				}
				
				// Volley calls this when it writes the request, so documentIds and listIds are
				// read at that moment, through the references captured when update was called.
				@Override 
				public byte[] getBody() throws AuthFailureError { 
				    StringBuffer buffer = new StringBuffer();

				    String documentQuery = HttpQueryStringBuilder.
				    		buildQuery("ids", documentIds.toArray(
				    				new Integer[documentIds.size()]));
				    if (!documentQuery.isEmpty()){
				    	// The query text is used as a form body here, so every '?' is removed;
				    	// replace strips all occurrences, not only a leading one.
				    	documentQuery = documentQuery.replace("?", "");
					    String listQuery = HttpQueryStringBuilder.
					    		buildQuery("lids", listIds.toArray(
					    				new Integer[listIds.size()]));
					    // The body is filled only when both queries are non-empty and is joined as
					    // documentQuery, "&", listQuery; if either is empty, the POST carries zero
					    // bytes.
					    if (!listQuery.isEmpty()){
					    	listQuery = listQuery.replace("?", "");
						    buffer.append(documentQuery).append("&").append(listQuery);
					    }
				    }
				    
			        System.out.println(buffer.toString());
					// Encoded with the default charset as in the header; Volley's base Request
					// declares the body as form-urlencoded.
					return buffer.toString().getBytes(); 
				}				
			};
		
		VolleyRequestManager.INSTANCE.addToRequestQueue(req);
	}
	
	/**
	 * Deletes one document, restricted to one list when list_id is given; with a null list_id,
	 * buildUri adds no lid parameter.
	 */
	public void delete(int document_id, Integer list_id){
		String uri = buildUri(document_id, list_id);
		
		StringRequest req = new StringRequest(Method.DELETE, uri, 
				new Listener<String>() {

				      @Override
				      public void onResponse(String response) {
				            VolleyLog.v("Response:%n %s", response);
					        System.out.println(response);
							notifyDeleted();
				      }
				}, 
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
            				notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
        				}
        				
				}){
			    @Override
				public Map< String, String > getHeaders() throws AuthFailureError {
			    	Map<String,String> headers = new HashMap<String, String>();
			    	
			    	String username = Preferences.getUsername();
			    	String password = Preferences.getPassword();
			    	if (username != null && password != null){
				    	StringBuffer buf = new StringBuffer(username);
				    	buf.append(':').append(password);
				    	byte[] raw = buf.toString().getBytes();
				    	buf.setLength(0);
				    	buf.append("Basic ");
				    	Base64.encode(raw, 0, raw.length, buf);
				    	
				    	headers.put(HEADER_AUTH, buf.toString());
			    	}
    				return headers;
				}};
		
		VolleyRequestManager.INSTANCE.addToRequestQueue(req);
	}

	/**
	 * Deletes several documents from one list, putting the same ids and lid both in the URL and in
	 * the body.
	 */
	public void delete(List<Integer> document_ids, final Integer list_id) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getUrl()).append(PATH_REST)
			.append(PATH_DOCUMENTS);
		
	    // Unlike the body below, this query keeps whatever prefix buildQuery returns, because it
	    // is appended straight onto the path.
	    String query = HttpQueryStringBuilder.buildQuery("ids", 
	    		document_ids.toArray(new Integer[document_ids.size()]));
	    // If the ids produce an empty query, the URL is the bare documents path with no lid
	    // either.
	    if (!query.isEmpty()){
		    // list_id is concatenated as text, so 7 gives "lid=7" and null gives "lid=null".
		    String listQuery = "lid=" + list_id;
		    
		    buffer.append(query).append("&").append(listQuery);
	    }
	    
		StringRequest req = new StringRequest(Method.DELETE, buffer.toString(), 
				new Listener<String>() {

				      @Override
				      public void onResponse(String response) {
				            VolleyLog.v("Response:%n %s", response);
					        System.out.println(response);
							notifyDeleted();
				      }
				}, 
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
            				notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
        				}
        				
				}){
			    @Override
				public Map< String, String > getHeaders() throws AuthFailureError {
			    	Map<String,String> headers = new HashMap<String, String>();
			    	
			    	String username = Preferences.getUsername();
			    	String password = Preferences.getPassword();
			    	if (username != null && password != null){
				    	StringBuffer buf = new StringBuffer(username);
				    	buf.append(':').append(password);
				    	byte[] raw = buf.toString().getBytes();
				    	buf.setLength(0);
				    	buf.append("Basic ");
				    	Base64.encode(raw, 0, raw.length, buf);
				    	
				    	headers.put(HEADER_AUTH, buf.toString());
			    	}
    				return headers;
				}
			    
			    // These locals shadow the enclosing method's buffer and query, so the URL built
			    // above is unaffected; '?' is stripped here as in the multi-document update.
			    @Override 
				public byte[] getBody() throws AuthFailureError { 
				    StringBuffer buffer = new StringBuffer();

				    String query = HttpQueryStringBuilder.
				    		buildQuery("ids", document_ids.toArray(
				    				new Integer[document_ids.size()]));
				    if (!query.isEmpty()){
				    	query = query.replace("?", "");
					    String listQuery = "lid=" + String.valueOf(list_id);
					    buffer.append(query).append("&").append(listQuery);
				    }
				    
			        System.out.println(buffer.toString());
					return buffer.toString().getBytes(); 
				}};
		
		VolleyRequestManager.INSTANCE.addToRequestQueue(req);
	}

	/**
	 * Asks which lists contain one document; the answer arrives through onGetListIds.
	 */
	public void getListIds(int document_id){
		String uri = String.format(this.getUrl() + PATH_REST + PATH_DOCUMENT_GET_LIST_IDS, 
				document_id);
		
		StringRequest req = new StringRequest(uri, 
				new Listener<String>() {

				      @Override
				      public void onResponse(String response) {
				            VolleyLog.v("Response:%n %s", response);
					    System.out.println(response);
					    try {
				        	ObjectMapper mapper = JacksonUtil.getObjectMapper();
				        	// The body must be a JSON array of integers; collecting it into a Set
				        	// drops duplicates, so [4,4,9] arrives as {4, 9}. Any parse failure is
				        	// reported as a server-unreachable message.
				        	Set<Integer> ids = mapper.readValue(response, 
				        			new TypeReference<Set<Integer>>(){});
				        	
				        	notifyGetListIds(ids);
				        } catch (Exception e) {
				        	e.printStackTrace();
				        	notifyError(Lex.getContext().getResources().getString(
				        			R.string.error_server_unreachable));
				        }
				      }
				}, 
				new ErrorListener() {
				
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
					}
				
				}){
				@Override
				public Map< String, String > getHeaders() throws AuthFailureError {
					Map<String,String> headers = new HashMap<String, String>();
					
					String username = Preferences.getUsername();
					String password = Preferences.getPassword();
					if (username != null && password != null){
						StringBuffer buf = new StringBuffer(username);
				    	buf.append(':').append(password);
				    	byte[] raw = buf.toString().getBytes();
				    	buf.setLength(0);
				    	buf.append("Basic ");
						Base64.encode(raw, 0, raw.length, buf);
						
						headers.put(HEADER_AUTH, buf.toString());
					}
					return headers;
				}};
		
		VolleyRequestManager.INSTANCE.addToRequestQueue(req);
	}	

	/**
	 * Same lookup for several documents; the reply is parsed as one flat set, so listeners get no
	 * per-document grouping.
	 */
	public void getListIds(List<Integer> dids) {		
		String uri = this.getUrl() + PATH_REST + PATH_DOCUMENTS_GET_LIST_IDS;
		
	    // The parameter name here is "id", unlike the "ids" used by update and delete, and the
	    // query goes onto the URL unchanged.
	    String query = HttpQueryStringBuilder.buildQuery("id", 
	    		dids.toArray(new Integer[dids.size()]));
	    uri += query;
	    	    
		StringRequest req = new StringRequest(uri, 
				new Listener<String>() {
				
				      @Override
				      public void onResponse(String response) {
				            VolleyLog.v("Response:%n %s", response);
					    System.out.println(response);
					    try {
				        	ObjectMapper mapper = JacksonUtil.getObjectMapper();
				        	Set<Integer> ids = mapper.readValue(response, 
				        			new TypeReference<Set<Integer>>(){});
				        	
				        	notifyGetListIds(ids);
				        } catch (Exception e) {
				        	e.printStackTrace();
				        	notifyError(Lex.getContext().getResources().getString(
				        			R.string.error_server_unreachable));
				        }
				      }
				}, 
				new ErrorListener() {
				
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
					}
				
				}){
				@Override
				public Map< String, String > getHeaders() throws AuthFailureError {
					Map<String,String> headers = new HashMap<String, String>();
					
					String username = Preferences.getUsername();
					String password = Preferences.getPassword();
					if (username != null && password != null){
						StringBuffer buf = new StringBuffer(username);
				    	buf.append(':').append(password);
				    	byte[] raw = buf.toString().getBytes();
				    	buf.setLength(0);
				    	buf.append("Basic ");
						Base64.encode(raw, 0, raw.length, buf);
						
						headers.put(HEADER_AUTH, buf.toString());
					}
					return headers;
				}
				};
		
		VolleyRequestManager.INSTANCE.addToRequestQueue(req);
	}

	/**
	 * Builds URL from the arguments.
	 * @param document_id document identifier
	 * @param list_id list identifier
	 * @return
	 */
	private String buildUri(int document_id, Integer list_id) {
		StringBuffer query = new StringBuffer();
		// For document 12 and list 5, the result is the document path filled with 12 followed by
		// "?lid=5"; the lid part is built first but appended last.
		if (list_id != null){
			query.append("?lid=")
				.append(list_id);				
		}
		
		String url_resource = String.format(this.getUrl() + PATH_REST + PATH_DOCUMENT,
				document_id);
		return url_resource + query.toString();
	}

	/**
	 * Invokes the onDocumentUpdated() callback method on the registered listeners.
	 */
	private void notifyUpdated(){
		if (mListeners != null){
			// HashMap iteration gives no fixed order among the listeners.
			for (DocumentListener listener : mListeners.values()){
				listener.onDocumentUpdated();
			}
		}
	}
	
	private void notifyDeleted(){
		if (mListeners != null){
			for (DocumentListener listener : mListeners.values()){
				listener.onDocumentDeleted();
			}
		}
	}

	private void notifyGetListIds(Set<Integer> ids){
		if (mListeners != null){
			for (DocumentListener listener : mListeners.values()){
				listener.onGetListIds(ids);
			}
		}
	}

	/**
	 * Invokes the onDocumentError() callback method on the registered listeners.
	 * @param message error message
	 */
	private void notifyError(String message) {
		if (mListeners != null){
			for (DocumentListener listener : mListeners.values()){
				listener.onDocumentError(message);
			}
		}
	}

	/**
	 * Passing null clears every listener, which is the only way to unregister; a non-null listener
	 * replaces any earlier one of the same class.
	 */
	public void addListener(DocumentListener listener){
		if (mListeners == null){
			mListeners = new HashMap<String, DocumentHandler.DocumentListener>();
		}
		
		if (listener == null){
			mListeners.clear();
		}else{
			mListeners.put(listener.getClass().getName(), listener);
		}
	}    
	
	/**
	 * onGetListIds answers both getListIds forms, and onDocumentError serves every request method,
	 * so a listener cannot tell from the callback which request failed.
	 */
	public interface DocumentListener {
		public void onDocumentUpdated();
		
		public void onDocumentDeleted();
		
		public void onGetListIds(Set<Integer> listIds);
		
		/**
		 * Error message.
		 * @param message
		 */
		public void onDocumentError(String message);
	}
}
