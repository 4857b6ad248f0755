package rs.paragraf.android.paragraflex.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.rest.FirebaseTokenRegistration;

/**
 * Slusa o promeni tokena,
 * salje noviji token ka serveru
 */
public class LexInstanceIdService extends FirebaseInstanceIdService {
	private static String TAG = "";
	/**
	 * Zove se sa SDK-a kada se menja token.
	 * Cuva token i registruje ga na serveru.
	 */
	@Override
	public void onTokenRefresh() {
		// Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		Preferences.setFcmId(refreshedToken);

		FirebaseTokenRegistration firebaseTokenRegistration = new FirebaseTokenRegistration();
		firebaseTokenRegistration.sendRegistrationToBackend(refreshedToken);
	}
}
