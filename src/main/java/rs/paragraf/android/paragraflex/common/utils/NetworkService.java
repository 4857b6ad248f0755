package rs.paragraf.android.paragraflex.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import rs.paragraf.android.paragraflex.Lex;

/**
 * Network state checks.
 */
public class NetworkService {

	/**
	 * @return true when there is an active network and it is connected
	 */
	public static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) Lex.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
