/*
 * Stand-in for Google Analytics v3's Log helper: writes to android.util.Log under tag "GAV3".
 */
package com.google.analytics.tracking.android;

public class Log {
    private static final String TAG = "GAV3";

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }
}
