/*
 * Shows and removes an indeterminate progress dialog as a DialogFragment tagged "progress". show
 * and dismiss do nothing when the FragmentManager or Activity is null or the activity is gone. The
 * static showing flag is set by show and cleared in I0.
 */
package ui.progress;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.PackageUtilsKt;

public class ProgressFragment extends DialogFragment {

    private static volatile boolean showing = false;

    @Override
    public Dialog c2(Bundle savedInstanceState) {
        N1(true);
        // The dialog has no title or message; the two booleans ask for an indeterminate bar and no
        // cancelling.
        return IndeterminateDialog.create(s(), null, null, true, false);
    }

    @Override
    public void I0() {
        if (a2() != null && T()) {
            // The dismiss message is cleared only while a2() is non-null and T() holds, and before
            // super.I0() runs.
            a2().setDismissMessage(null);
        }
        super.I0();

        if (f0() instanceof ViewGroup) {
            ((ViewGroup) f0()).removeAllViews();
        }

        showing = false;
    }

    public static void dismiss(FragmentManager fm, Activity activity) {
        if (fm != null && activity != null && !PackageUtilsKt.isActivityGone(activity)) {
            final String tag = "progress";
            Fragment dialog = fm.i0(tag);
            if (dialog instanceof DialogFragment) {
                fm.o().p(dialog).j();
            }
        }
    }

    public static void show(FragmentManager fm, Activity activity) {
        if (fm != null && activity != null && !PackageUtilsKt.isActivityGone(activity)) {
            final String tag = "progress";
            ProgressFragment dialog;
            dialog = new ProgressFragment();
            fm.o().d(dialog, tag).j();
            showing = true;
        }
    }
}
