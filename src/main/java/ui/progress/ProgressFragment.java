/*
 * Shows and removes an indeterminate progress dialog as a DialogFragment tagged "progress". show
 * and dismiss do nothing when the FragmentManager or Activity is null or the activity is gone. The
 * static showing flag is set by show and cleared by dismiss and in onDestroyView.
 */
package ui.progress;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.PackageUtilsKt;

public class ProgressFragment extends DialogFragment {

    private static volatile boolean showing = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        // The dialog has no title or message; the two booleans ask for an indeterminate bar and no
        // cancelling.
        return IndeterminateDialog.create(getActivity(), null, null, true, false);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // The dismiss message is cleared only while the dialog exists and the instance is
            // retained, and before super.onDestroyView() runs.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();

        if (getView() instanceof ViewGroup) {
            ((ViewGroup) getView()).removeAllViews();
        }

        showing = false;
    }

    public static void dismiss(FragmentManager fm, Activity activity) {
        if (fm != null && activity != null && !PackageUtilsKt.isActivityGone(activity)) {
            final String tag = "progress";
            Fragment dialog = fm.findFragmentByTag(tag);
            if (dialog instanceof DialogFragment) {
                fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
                showing = false;
            }
        }
    }

    public static void show(FragmentManager fm, Activity activity) {
        if (fm != null && activity != null && !PackageUtilsKt.isActivityGone(activity)) {
            final String tag = "progress";
            if (showing) {
                return;
            }
            ProgressFragment dialog;
            dialog = new ProgressFragment();
            Fragment existing = fm.findFragmentByTag(tag);
            FragmentTransaction transaction = fm.beginTransaction();
            if (existing != null) {
                transaction.remove(existing);
            }
            transaction.add(dialog, tag).commitAllowingStateLoss();
            showing = true;
        }
    }
}
