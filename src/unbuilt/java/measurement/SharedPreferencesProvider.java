/*
 * Returns SharedPreferences for a name after a prerequisite check, guarding the platform call with
 * a per-thread flag from TrueThreadLocal.
 */
package measurement;

import android.content.Context;
import android.content.SharedPreferences;

import base.Checks;

public final class SharedPreferencesProvider {

    private static final ThreadLocal readingPrefs = new TrueThreadLocal();

    public static SharedPreferences getSharedPreferences(Context context, String str, int i, PreferencesOptions options) {
        SharedPreferences sharedPreferencesGetSharedPreferences;
        Prerequisites.check();
        // A name equal to this literal gets a new SubstitutePreferences and skips the guard; a
        // null name throws NullPointerException here.
        SubstitutePreferences substitute = str.equals("") ? new SubstitutePreferences() : null;
        if (substitute != null) {
            return substitute;
        }
        ThreadLocal threadLocal = readingPrefs;
        // The flag is false only while this thread is inside the platform call below, and the
        // finally block resets it even if that call throws.
        Checks.checkState((Boolean) threadLocal.get());
        threadLocal.set(false);
        try {
            sharedPreferencesGetSharedPreferences = context.getSharedPreferences(str, 0);
        } finally {
            threadLocal.set(true);
        }
        return sharedPreferencesGetSharedPreferences;
    }
}
