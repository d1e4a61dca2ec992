/*
 * Stand-in for com.flurry.android.FlurryAgent (Flurry analytics), which no registry serves. It sends
 * nothing anywhere: each call the app makes is only written to the log.
 */
package com.flurry.android;

import android.util.Log;

/**
 * Analytics entry point. Logs the events and the user id instead of reporting them.
 */
public final class FlurryAgent {
    private static final String TAG = FlurryAgent.class.getSimpleName();

    private FlurryAgent() {
    }

    /**
     * Records that the named event happened.
     */
    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent: " + eventId);
    }

    /**
     * Sets the id of the user the following events belong to.
     */
    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId: " + userId);
    }
}
