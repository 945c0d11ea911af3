// Stand-in for the Flurry Analytics FlurryAgent (not served by any registry): events are written to
// logcat only and sent nowhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, eventId + " " + parameters);
    }
}
