/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no registry serves.
 * It sends nothing anywhere: it only writes to the log what the app hands it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String LOG_TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "session start " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "session end");
    }

    public static void setContinueSessionMillis(long millis) {
        Log.d(LOG_TAG, "continue session millis " + millis);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        logEvent(eventId, params, false);
    }

    public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
        Log.d(LOG_TAG, "event " + eventId + (timed ? " (timed) " : " ") + params);
    }

    public static void endTimedEvent(String eventId) {
        Log.d(LOG_TAG, "end timed event " + eventId);
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.d(LOG_TAG, "error " + errorId + ": " + message, error);
    }
}
