/*
 * Sends debug messages to the Android log under the caller's tag.
 */
package util;

import android.util.Log;

/** Debug logging. */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
