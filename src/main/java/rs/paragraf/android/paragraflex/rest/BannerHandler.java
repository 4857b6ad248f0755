/*
 * Fetches one banner over HTTP and passes the result to the registered listeners. loadBanner
 * formats the request URL from the banner type and place and queues a Volley string request. When
 * the reply arrives, the body is parsed into a Banner for onBannerLoaded, or the failure becomes a
 * message for onBannerError. Both notify paths use the same listener map, so every listener
 * present when a reply arrives is told.
 */
package rs.paragraf.android.paragraflex.rest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.Banner;
import rs.paragraf.android.paragraflex.common.utils.BannerType;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;
import rs.paragraf.android.paragraflex.rest.util.JacksonUtil;
import rs.paragraf.android.paragraflex.rest.util.VolleyErrorHelper;

public class BannerHandler extends LexHandler {

	public static final String URL_BANNER_RESOURCE =
			"http://demo.example/banner/rest/file/random/%1$s/%2$s";

	/**
	 * Keyed by the listener's class name, so a second instance of the same class replaces the
	 * first, and removeListener with any instance of that class drops the stored one.
	 */
	private final Map<String,BannerListener> mListeners =
			new HashMap<String, BannerListener>();

	/**
	 * Loads banner data from a server.
	 * @param type_banner
	 * @param place_banner
	 */
	public void loadBanner(BannerType type_banner, ServerEndpoint place_banner) {
		// Each placeholder takes its argument's toString() in order: the type fills the first slot
		// and the place fills the second.
		String url = String.format(URL_BANNER_RESOURCE,
				type_banner,
				place_banner);
		StringRequest req = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						VolleyLog.v("Response:%n %s", response);
						System.out.println(response);
						try {
							// Any failure to map the body onto Banner, including an empty body, is
							// caught below and reported as a server-unreachable message.
							Banner banner = JacksonUtil.getObjectMapper().readValue(response, Banner.class);
							notifyBannerLoaded(banner);
						} catch (Exception e) {
							e.printStackTrace();
							notifyError(Lex.getContext().getResources()
									.getString(R.string.error_server_unreachable));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport failures and responses Volley treats as errors land here, and
						// VolleyErrorHelper turns them into the text listeners receive.
						notifyError(VolleyErrorHelper.getMessage(error,
								Lex.getContext()));
					}
				});
		VolleyRequestManager.INSTANCE.addToRequestQueue(req);
	}

	private void notifyBannerLoaded(Banner banner) {
		if (mListeners != null) {
			for (BannerListener listener : mListeners.values()) {
				listener.onBannerLoaded(banner);
			}
		}
	}

	private void notifyError(String message) {
		if (mListeners != null) {
			for (BannerListener listener : mListeners.values()) {
				listener.onBannerError(message);
			}
		}
	}

	public void removeListener(BannerListener listener){
		if (listener != null){
			mListeners.remove(listener.getClass().getName());
		}
	}

	public void addListener(BannerListener listener){
		if (listener != null){
			mListeners.put(listener.getClass().getName(), listener);
		}
	}

	/***************************************************************************
	 * Listener interface
	 **************************************************************************/
	public interface BannerListener {
		/**
		 * Callback method called when banner loaded
		 * @param banner
		 */
		void onBannerLoaded(Banner banner);
		/**
		 * Callback method called on error
		 * @param error error message
		 */
		void onBannerError(String error);
	}

}
