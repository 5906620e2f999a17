/*
 * Shows a dialog describing a permission, with cancel and turn-on buttons. The static helpers pack
 * the texts, flag and request code into the fragment arguments and add the dialog through a
 * fragment transaction. onCreateView copies those arguments into fields, which onClick and
 * onCancel then use to report the outcome. Cancel results go to the target fragment as
 * RESULT_CANCELED, or as an "ACTION_CANCEL_PERM" local broadcast. Turn-on results go as RESULT_OK
 * or "ACTION_TURN_ON_PERM", unless the dialog instead opens the app's settings page.
 */
package app.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bd.android.shared.SharedUtils;
import com.lantavia.antivirus.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Explains a needed permission. It reports the user's choice to the target fragment when that is set, otherwise
 * as a local broadcast tagged with the request code.
 */
public class PermissionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Also used as the fragment tag when the dialog is added.
     */
    private static final String TAG = "PermissionDialog";
    private static final String ARG_PERM_DESCR_CONTENT = "ARG_PERM_DESCR_CONTENT";
    private static final String ARG_TOAST_CONTENT = "ARG_TOAST_CONTENT";
    private static final String ARG_GO_TO_APP_INFO_BOOL = "ARG_GO_TO_APP_INFO_BOOL";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    private int toastContentId;
    private boolean goToAppInfo;
    private int requestCode;

    /**
     * Passes no target, so results always go out as local broadcasts.
     */
    public static void show(FragmentManager fragmentManager,
                            int permDescription, int toastContent,
                            boolean goToAppInfo, int requestCode) {
        showWithTarget(fragmentManager, permDescription, toastContent, goToAppInfo, requestCode, null);
    }

    public static void showWithTarget(FragmentManager fragmentManager, int permDescription,
                                      int toastContent, boolean goToAppInfo, int requestCode,
                                      Fragment target) {
        // Values travel in the arguments bundle, which the framework restores when it recreates
        // the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PERM_DESCR_CONTENT, permDescription);
        bundle.putInt(ARG_TOAST_CONTENT, toastContent);
        bundle.putBoolean(ARG_GO_TO_APP_INFO_BOOL, goToAppInfo);
        bundle.putInt(ARG_REQUEST_CODE, requestCode);

        Fragment permDialog = new PermissionDialog();
        permDialog.setArguments(bundle);
        if (target != null) {
            // The target request code equals requestCode, so both reporting paths carry the same
            // number.
            permDialog.setTargetFragment(target, requestCode);
        }
        fragmentManager.beginTransaction().add(permDialog, TAG).commit();
    }

    public PermissionDialog() {
        toastContentId = 0;
        goToAppInfo = false;
        // These defaults hold only until onCreateView reads the arguments; a click or cancel
        // before that would report -1.
        requestCode = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across configuration changes.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.Theme_CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permissions, container, false);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_turn_on).setOnClickListener(this);

        Bundle arguments = getArguments();
        int permDescContent = arguments.getInt(ARG_PERM_DESCR_CONTENT, 0);
        toastContentId = arguments.getInt(ARG_TOAST_CONTENT, 0);
        goToAppInfo = arguments.getBoolean(ARG_GO_TO_APP_INFO_BOOL, false);
        // No default is given here, so a missing value reads as 0, not -1.
        requestCode = arguments.getInt(ARG_REQUEST_CODE);

        TextView tvDesc = (TextView) view.findViewById(R.id.tv_perm_description_content);
        // The int is treated as a string resource id.
        tvDesc.setText(permDescContent);

        // Tapping outside cancels the dialog, which runs onCancel and reports a cancel result.
        requireDialog().setCanceledOnTouchOutside(true);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendCancelResult();
    }

    private void sendCancelResult() {
        if (getTargetFragment() == null) {
            Intent intent = new Intent();
            // Receivers match on the action and use EXTRA_REQUEST_ID to tell which request this
            // answers.
            intent.putExtra("EXTRA_REQUEST_ID", requestCode);
            intent.setAction("ACTION_CANCEL_PERM");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else {
            // Data is null; the result code alone carries the choice.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    private void sendTurnOnResult() {
        if (getTargetFragment() == null) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_REQUEST_ID", requestCode);
            intent.setAction("ACTION_TURN_ON_PERM");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        if (btnId == R.id.btn_cancel) {
            sendCancelResult();
        }
        if (btnId == R.id.btn_turn_on) {
            // On this path no turn-on result is sent; the app must check the permission itself
            // after the user returns.
            if (goToAppInfo) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Keeps the settings screen out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                // A toast appears only when a nonzero resource id was supplied.
                if (toastContentId != 0) {
                        SharedUtils.showToastOnUIThread(getContext(), getString(toastContentId), true, false);
                    }
            } else {
                sendTurnOnResult();
            }
        }
        // Runs for both buttons, after any result has been reported.
        dismiss();
    }
}
