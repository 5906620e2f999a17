/*
 * Finds a navigation controller for an activity view id or for a fragment. Both methods return
 * null when the lookup throws IllegalStateException, so callers must check for null. Any other
 * exception still propagates.
 */
package app.startup;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import kotlin.jvm.internal.Intrinsics;

public final class NavigationExtensionsKt {

    /*
    * Returns the nav controller, or null when looking it up
    * throws an IllegalStateException.
    * */
    public static final NavController findNavControllerOrNull(Activity activity, int id) {
        Intrinsics.checkNotNullParameter(activity, "<this>");

        try {
            return Navigation.findNavController(activity, id);
        } catch (IllegalStateException ignored) {
        }

        return null;
    }

    public static final NavController findFragmentNavControllerOrNull(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");

        try {
            // Only IllegalStateException becomes null here too, the same as in the activity
            // version.
            return NavHostFragment.findNavController(fragment);
        } catch (IllegalStateException ignored) {
        }

        return null;
    }

}
