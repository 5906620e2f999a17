/*
 * Finds a navigation controller for an activity view id or for a fragment. Both methods return
 * null when the lookup throws IllegalStateException, so callers must check for null. Any other
 * exception still propagates.
 */
package app.startup;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import bm.t_2;

import y3.b_2;
import y3.j0_2;

public final class NavigationExtensionsKt {

    /*
    * Returns the nav controller, or null when looking it up
    * throws an IllegalStateException.
    * */
    public static final j0_2 findNavControllerOrNull(Activity activity, int id) {
        t_2.e(activity, "<this>");

        try {
            return b_2.a(activity, id);
        } catch (IllegalStateException ignored) {
        }

        return null;
    }

    public static final j0_2 findFragmentNavControllerOrNull(Fragment fragment) {
        t_2.e(fragment, "<this>");

        try {
            // Only IllegalStateException becomes null here too, the same as in the activity
            // version.
            return androidx.navigation.fragment.a_2.a(fragment);
        } catch (IllegalStateException ignored) {
        }

        return null;
    }

}
