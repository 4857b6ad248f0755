package rs.paragraf.android.paragraflex.rest.util;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * HurlStack that opens every connection directly, bypassing any proxy settings.
 */
public class IcsFixProxyStack extends HurlStack {

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
    	// Proxy.NO_PROXY makes every request go straight to the host, ignoring any system or
    	// per-app proxy.
    	return (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
	}

}
