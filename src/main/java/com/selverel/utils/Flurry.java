package com.selverel.utils;

import com.flurry.android.FlurryAgent;

/**
 * Starts Flurry analytics for the application.
 */
public class Flurry {

    /** Starts the Flurry agent with the application's API key; call from Application.onCreate. */
    public static void init(String apiKey) {
        FlurryAgent.init(AppKeys.getContext(), apiKey);
    }
}
