package rs.paragraf.android.paragraflex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the device's Firebase messaging token to the server, so it can push notifications to
 * this device.
 */
public class FirebaseTokenRegistration extends LexHandler {

    static final String PATH_FCM = "/fcm";

    public FirebaseTokenRegistration() {
    }

    /**
     * POSTs the token as form field token. Nothing is sent for a null token. The outcome is only
     * logged.
     *
     * @param token Firebase messaging token, may be null
     */
    public void sendRegistrationToBackend(final String token) {
        if (token == null) {
            return;
        }
        final String uri = getUrl() + PATH_REST + PATH_FCM;
        final StringRequest req = new StringRequest(
                Request.Method.POST,
                uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body carries nothing the app needs.
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e(error, "FCM token registration failed");
                    }
                }) {
            // Volley sends these parameters URL-encoded as an
            // application/x-www-form-urlencoded; charset=UTF-8 body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return generateAuthorizationHeader();
            }
        };
        VolleyRequestManager.INSTANCE.addToRequestQueue(req);
    }
}
