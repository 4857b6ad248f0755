/*
 * Stand-in for Firebase's FirebaseInstanceId: the instance token of this installation, made
 * once from a random UUID and kept in the app's SharedPreferences.
 */
package com.google.firebase.iid;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

import rs.paragraf.android.paragraflex.Lex;

/**
 * getToken makes a local random UUID token, never null; the real one comes from Firebase servers
 * and may be null.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(Lex.getContext());
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = "iid-" + UUID.randomUUID();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
