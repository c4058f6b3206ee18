/*
 * Stand-in for nullwire's android-remote-stacktrace crash uploader (com.nullwire.trace), which no
 * registry serves. It uploads nothing: it only logs where traces would go.
 */
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static boolean register(Context context, String url) {
        Log.d("ExceptionHandler", "crash traces would go to " + url);
        // Always false, unlike the library, where true means stored traces were found.
        return false;
    }
}
