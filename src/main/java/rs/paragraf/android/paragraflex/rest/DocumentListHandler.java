/*
 * Loads one page of documents from a list and reports it, with the list's total size, to
 * registered DocumentListListener objects. read builds a paged URL and sends an authenticated GET.
 * Volley calls parseNetworkResponse before the success listener: the first stores the record-count
 * header in the rows field. The second parses the JSON body into DocumentBean objects and combines
 * both into a SearchResultBean. Transport or parsing failures reach listeners as an error message
 * instead.
 */
package rs.paragraf.android.paragraflex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kobjects.base64.Base64;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.rest.util.JacksonUtil;
import rs.paragraf.android.paragraflex.rest.util.VolleyErrorHelper;

public class DocumentListHandler extends LexHandler {

	/**
	 * Created by the first addListener call and keyed by listener class name; the notify methods
	 * skip delivery while it is null.
	 */
	private Map<String,DocumentListListener> mListeners;
	/**
	 * Raw text of the count header from the latest parsed response; one field serves every request
	 * of this handler, written in parseNetworkResponse and read in the following onResponse.
	 */
	private String rows;
	
	public void read(Integer list_id, int from, int range){		
		String uri = buildUri(list_id,from,range);
		StringRequest req = new StringRequest(uri,  
			new Listener<String>() {

		      @Override
		      public void onResponse(String response) {
		            VolleyLog.v("Response:%n %s", response);
			        System.out.println(response);
			        try {
			        	ObjectMapper mapper = JacksonUtil.getObjectMapper();
			        	ArrayList<DocumentBean> documents = mapper.readValue(response, 
			        			new TypeReference<ArrayList<DocumentBean>>(){});
			        	
			        	SearchResultBean result = new SearchResultBean();
			        	result.setDocs(documents);
			        	try{
			        		// A missing header leaves rows null, and parseInt throws
			        		// NumberFormatException for that as for non-numeric text; a header of
			        		// "137" gives a count of 137, while a missing one with 20 documents
			        		// gives 20.
			        		result.setCount(Integer.parseInt(rows));
			        	}catch(NumberFormatException e){
			        		result.setCount(documents.size());
			        	}
			        	notifyReceived(result);
			        } catch (Exception e) {
			        	e.printStackTrace();
			        	notifyError(Lex.getContext().getResources().getString(
			        			R.string.error_server_unreachable));
			        }
		      }
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				notifyError(VolleyErrorHelper.getMessage(error, Lex.getContext()));
			}

		}){
			@Override
		    protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// total number of records is sent in a response header
				DocumentListHandler.this.rows = response.headers.get(HEADER_COUNT);				
				System.out.println("rows "+rows);
				
				return super.parseNetworkResponse(response);
			}

			@Override
			public Map< String, String > getHeaders() throws AuthFailureError {
				Map<String,String> headers = new HashMap<String, String>();
				
				String username = Preferences.getUsername();
				String password = Preferences.getPassword();
				// Same Basic scheme as elsewhere: "user:password" as default-charset bytes,
				// Base64-encoded after "Basic ", and omitted when either credential is null.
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
	 * Builds URL from the arguments.
	 * @param list_id list identifier
	 * @param from first record
	 * @param limit range of records
	 * @return
	 */
	private String buildUri(Integer list_id, int from, int limit) {
		StringBuffer query = new StringBuffer();
		// f is the first record and r the number of records; from 40, limit 20 and list 7 give
		// "?f=40&r=20&lid=7", and a null list omits the lid part.
		query.append("?f=")
			.append(from);
		query.append("&r=")
			.append(limit);
		if (list_id != null && !"".equals(list_id)){
			query.append("&lid=")
				.append(list_id);			
		}
		
		if (query.length() > 0 && query.codePointAt(0) == '&'){			
			query.delete(0, 1).insert(0,"?");
		}
		
		String url_resource = this.getUrl() + PATH_REST + PATH_DOCUMENTS_INLIST;
		return url_resource + query.toString();
	}

	/**
	 * Invokes the onDocumentListReceived() callback method on the registered listeners.
	 * @param result received documents and their total count
	 */
	private void notifyReceived(SearchResultBean result) {
		if (mListeners != null){
			for (DocumentListListener listener : mListeners.values()){
				listener.onDocumentListReceived(result);
			}
		}
	}
	
	/**
	 * Invokes the onDocumentListError() callback method on the registered listeners.
	 * @param message error message
	 */
	private void notifyError(String message) {
		if (mListeners != null){
			for (DocumentListListener listener : mListeners.values()){
				listener.onDocumentListError(message);
			}
		}
	}
	
	/**
	 * Null clears all listeners; otherwise one listener per class name is kept, and a new one
	 * replaces any earlier one of the same class.
	 */
	public void addListener(DocumentListListener listener){
		if (mListeners == null){
			mListeners = new HashMap<String, DocumentListHandler.DocumentListListener>();
		}
		
		if (listener == null){
			mListeners.clear();
		}else{
			mListeners.put(listener.getClass().getName(), listener);
		}
	}
	
	public interface DocumentListListener {
		public void onDocumentListReceived(SearchResultBean result);
		/**
		 * Error message.
		 * @param message
		 */
		public void onDocumentListError(String message);
	}
}
