/*
 * Stand-in for the Facebook SDK entry point: keeps the application context. Sign-in is served
 * by the stand-in LoginManager from the system property "stub.facebook.account".
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
