// Stand-in for the Flurry analytics SDK (the served one has no onStartSession(Context, String)):
// it writes sessions and events, with their params, to the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }

    public static void logEvent(String event) {
        Log.i(TAG, "logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "logEvent " + event + " " + params);
    }
}
