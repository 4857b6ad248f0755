/*
 * Stand-in for the Facebook SDK's LoginManager: signs in the one account named by the system
 * property "stub.facebook.account" ("id;name;email", email may be empty). The result goes to
 * the callback registered with registerCallback, posted to the main looper: onSuccess with a
 * new current AccessToken, onCancel when the property is unset, onError when it is malformed.
 */
package com.facebook.login;

import java.util.Collection;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class LoginManager {
    public static final String ACCOUNT_PROPERTY = "stub.facebook.account";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        final String account = System.getProperty(ACCOUNT_PROPERTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, account);
            }
        });
    }

    private static void deliver(FacebookCallback<LoginResult> callback, String account) {
        if (account == null || account.isEmpty()) {
            AccessToken.setCurrentAccessToken(null);
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        String[] fields = account.split(";", -1);
        if (fields.length < 2 || fields[0].isEmpty()) {
            if (callback != null) {
                callback.onError(new FacebookException("bad " + ACCOUNT_PROPERTY + ": " + account));
            }
            return;
        }
        String email = fields.length > 2 ? fields[2] : "";
        AccessToken token = new AccessToken(fields[0], fields[1], email);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
