package rs.paragraf.android.paragraflex.rest.util;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HurlStack that adds "Connection: close" to the header of every request.
 */
public class JBKeepAliveStack extends HurlStack {

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// Asks the server to close the connection after each response, so a connection is not
		// reused for the next request.
		connection.setRequestProperty("Connection", "close");

		return connection;
	}



}
