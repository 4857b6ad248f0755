/*
 * Stand-in for the Facebook SDK's GraphRequest, only the "me" request: answers with the
 * profile ({id, name, email}, or the subset named by the "fields" parameter) of the account
 * the access token belongs to, posted to the main looper.
 */
package com.facebook;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, which sends the request to the Graph API, this stub answers locally from the
     * fields held in the access token, reading only the "fields" parameter.
     */
    public void executeAsync() {
        final JSONObject me = buildMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    private JSONObject buildMe() {
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> wanted = Arrays.asList((fields == null ? "id,name,email" : fields).split("\\s*,\\s*"));
        JSONObject me = new JSONObject();
        try {
            if (wanted.contains("id")) {
                me.put("id", accessToken.getUserId());
            }
            if (wanted.contains("name")) {
                me.put("name", accessToken.name);
            }
            if (wanted.contains("email") && accessToken.email != null && !accessToken.email.isEmpty()) {
                me.put("email", accessToken.email);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }
}
