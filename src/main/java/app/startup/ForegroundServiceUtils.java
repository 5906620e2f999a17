/*
 * Tells whether any object is a ForegroundServiceStartNotAllowedException, so callers need no
 * cast.
 */
package app.startup;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ForegroundServiceUtils {
    public static boolean isForegroundStartNotAllowed(Object ex) {
        if (ex instanceof ForegroundServiceStartNotAllowedException) {
            return true;
        }
        return false;
    }
}
