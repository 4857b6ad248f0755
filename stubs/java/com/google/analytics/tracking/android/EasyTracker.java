/*
 * Stand-in for Google Analytics v3's EasyTracker: sends nothing, but records every screen
 * start and stop ("start:<Activity simple name>" / "stop:<...>") in calls, in order, and logs
 * them.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    /** Every activityStart / activityStop so far. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        record("start:" + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        record("stop:" + activity.getClass().getSimpleName());
    }

    private static void record(String call) {
        calls.add(call);
        Log.i(call);
    }
}
