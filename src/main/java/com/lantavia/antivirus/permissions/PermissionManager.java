/*
 * Runs a runtime-permission request inside a dedicated activity and reports the outcome as an
 * activity result. A fragment calls startPermissionRequest, which launches this activity only for
 * permissions still missing. onCreate copies the permissions and the dialog string resources from
 * the extras, and each onStart registers a local broadcast receiver and re-checks what is missing.
 * It then either shows a PermissionDialog or asks the system directly. Dialog actions arrive
 * through the receiver and system answers through onRequestPermissionsResult; results leave
 * through sendResultAndFinish or, after the all-files-access settings screen, through
 * onActivityResult.
 */
package com.lantavia.antivirus.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.permission.PermissionDialog;
import com.lantavia.scanner.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.ContextCompat;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionManager extends AppCompatActivity {

    /**
     * Comparisons against this array use Arrays.equals, so only an array holding exactly these two
     * permissions in this order takes the all-files-access path on R and later.
     */
    public static final String[] storagePermissions =
            new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String EXTRAS_KEY_REQUEST_PERMISSIONS = "EXTRAS_KEY_REQUEST_PERMISSIONS";
    private static final String EXTRAS_KEY_PERMISSION_DESCR = "EXTRAS_KEY_PERMISSION_DESCR";
    private static final String EXTRAS_KEY_PERMISSION_EXTRA_DESCR = "EXTRAS_KEY_PERMISSION_EXTRA_DESCR";
    private static final String EXTRAS_KEY_GOTO_APPINFO_TOAST = "EXTRAS_KEY_GOTO_APPINFO_TOAST";

    public static final String EXTRAS_KEY_DENIED_PERMISSIONS = "EXTRAS_KEY_DENIED_PERMISSIONS";

    private static final String ACTION_CANCEL_PERM = "ACTION_CANCEL_PERM";
    private static final String ACTION_TURN_ON_PERM = "ACTION_TURN_ON_PERM";
    public static final String REQUEST_CODE = "REQUEST_CODE";

    /**
     * These request IDs are passed to PermissionDialog and read back from EXTRA_REQUEST_ID; in the
     * receiver, only DIALOG_REQUEST leads to a permission request.
     */
    private static final int DIALOG_REQUEST = 100;
    private static final int DIALOG_APPINFO_REQUEST = 200;

    private String[] requestedPermissions = new String[] {};
    private int permissionDescrRes;
    private int permissionExtraDescrRes;
    private int gotoAppInfoToastRes;
    /**
     * These flags limit the app-info dialog: once either dialog has been shown, a permanently
     * denied permission is reported as denied instead of prompting again.
     */
    private boolean firstDialogShown = false;
    private boolean appInfoDialogShown = false;

    /**
     * Expects local broadcasts carrying one of the two action constants and an EXTRA_REQUEST_ID;
     * it is registered in onStart and unregistered in onStop, so it reacts only while the activity
     * is started.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null ||
                    !intent.hasExtra("EXTRA_REQUEST_ID")) {
                return;
            }

            int requestId = intent.getIntExtra("EXTRA_REQUEST_ID", -1);
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case ACTION_TURN_ON_PERM:
                    if (requestId == DIALOG_REQUEST) {
                        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY;
                        // The storage pair on R and later opens the package's all-files-access
                        // settings page. If no activity handles that page, the app-details
                        // settings page opens instead, started without a result and with
                        // NO_HISTORY so it does not stay in the back stack.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                                Arrays.equals(requestedPermissions, storagePermissions)) {
                            Uri uri = Uri.parse("package:com.lantavia.antivirus");
                            Intent settingsIntent = new Intent(android.provider.Settings
                                    .ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                            try {
                                // Request code 1 routes the return through onActivityResult, which
                                // forwards the settings result and finishes.
                                startActivityForResult(settingsIntent, 1);
                            } catch (ActivityNotFoundException e) {
                                Intent updateIntent = new Intent(android.provider.Settings
                                        .ACTION_APPLICATION_DETAILS_SETTINGS, uri).addFlags(flags);
                                startActivity(updateIntent);
                            }
                        } else {
                            requestPermissions(requestedPermissions, 1);
                        }
                    }
                    break;

                case ACTION_CANCEL_PERM:
                    // Cancel does not check the request ID, so either dialog can end the flow.
                    sendResultAndFinish(Activity.RESULT_CANCELED, new ArrayList<>());
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Resource IDs travel as plain ints, and onCreate reads them back with a default of 0 when
     * they are absent.
     */
    private static Intent createPermissionIntent(Context context, String[] permissions,
                                                 int permissionDescrRes, int permissionExtraDescrRes, int gotoAppInfoToastRes) {
        Intent intent = new Intent(context, PermissionManager.class);
        intent.putExtra(EXTRAS_KEY_REQUEST_PERMISSIONS, permissions);
        intent.putExtra(EXTRAS_KEY_PERMISSION_DESCR, permissionDescrRes);
        intent.putExtra(EXTRAS_KEY_PERMISSION_EXTRA_DESCR, permissionExtraDescrRes);
        intent.putExtra(EXTRAS_KEY_GOTO_APPINFO_TOAST, gotoAppInfoToastRes);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        return intent;

    }

    /**
     * Below M nothing counts as ungranted, so the result is an empty array. Otherwise input order
     * is kept: [READ, WRITE] with only WRITE granted yields [READ].
     */
    private static String[] filterUngrantedPermissions(final Context context, final String[] permissions) {
        List<String> ungranted = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final String perm : permissions) {
                if (ContextCompat.checkSelfPermission(context, perm) ==
                        PackageManager.PERMISSION_DENIED) {
                    ungranted.add(perm);
                }
            }
        }
        return ungranted.toArray(new String[ungranted.size()]);
    }

    /**
     * Only RESULT_OK carries the denied array, which is empty when everything was granted; any
     * other result code is set without data.
     */
    private void sendResultAndFinish(int result, List<String> denied) {

        if (result == Activity.RESULT_OK) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(
                    EXTRAS_KEY_DENIED_PERMISSIONS,
                    denied.toArray(new String[denied.size()]));
            setResult(result, resultIntent);
        } else {
            setResult(result);
        }
        PermissionManager.this.finish();
    }

    /**
     * Returns whether a grant is still needed and, if it is, starts this activity for the
     * fragment's result with requestCode. A fragment with no context gets true and nothing is
     * started.
     */
    public static boolean startPermissionRequest(Fragment fragment, int requestCode,
                                                 String[] permissions,
                                                 int permissionDescrRes, int permissionExtraDescrRes, int gotoAppInfoToastRes) {
        Context context = fragment.getContext();

        if (context == null) {
            return true;
        }

        String[] ungrantedPermissions;

        // The storage pair on R and later is all-or-nothing: either the whole array is requested
        // or none of it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Arrays.equals(permissions, storagePermissions)) {
            Boolean checkAllFilesPerm = Utils.hasStoragePermission(context);
            if (!checkAllFilesPerm) {
                ungrantedPermissions = permissions;
            } else {
                ungrantedPermissions =  new String[] {};
            }
        } else {
            ungrantedPermissions = filterUngrantedPermissions(context, permissions);
        }
        boolean needsGrant = ungrantedPermissions.length > 0;

        if (needsGrant) {
            Intent intent = createPermissionIntent(context, ungrantedPermissions,
                    permissionDescrRes,
                    permissionExtraDescrRes, gotoAppInfoToastRes);
            fragment.startActivityForResult(intent, requestCode);

        }

        return needsGrant;
    }

    private void showAllFilesAccessDialog() {
        firstDialogShown = true;
        PermissionDialog.show(getSupportFragmentManager(), permissionDescrRes, gotoAppInfoToastRes, false, DIALOG_REQUEST);
    }

    private void showAppInfoDialog() {
        appInfoDialogShown = true;
        PermissionDialog.show(getSupportFragmentManager(), permissionExtraDescrRes, gotoAppInfoToastRes, true, DIALOG_APPINFO_REQUEST);
    }

    /**
     * The dialog replaces the system prompt in two cases: the storage pair on R and later, or any
     * permission that needs a rationale. A later TURN_ON broadcast with DIALOG_REQUEST then makes
     * the receiver issue the request.
     */
    private void requestRuntimePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Arrays.equals(requestedPermissions, storagePermissions)) {
            showAllFilesAccessDialog();
        } else {
            for (String permission : requestedPermissions) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    showAllFilesAccessDialog();
                    return;
                }
            }
            requestPermissions(requestedPermissions, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 here comes from the all-files-access settings screen; its result code is
        // passed on unchanged, with REQUEST_CODE in the data.
        if (requestCode == 1) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(REQUEST_CODE, requestCode);
            setResult(resultCode, resultIntent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getIntent() != null) {
            final String[] permissions =
                    getIntent().getStringArrayExtra(EXTRAS_KEY_REQUEST_PERMISSIONS);

            // A missing array leaves requestedPermissions empty, so onStart finds nothing
            // ungranted and finishes with RESULT_OK.
            if (permissions != null) {
                requestedPermissions = permissions;
            }

            permissionDescrRes = getIntent().getIntExtra(EXTRAS_KEY_PERMISSION_DESCR, 0);
            permissionExtraDescrRes = getIntent().getIntExtra(EXTRAS_KEY_PERMISSION_EXTRA_DESCR, 0);
            gotoAppInfoToastRes = getIntent().getIntExtra(EXTRAS_KEY_GOTO_APPINFO_TOAST, 0);
        } else {
            sendResultAndFinish(Activity.RESULT_CANCELED, new ArrayList<>());
        }

    }


    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        if (permsRequestCode == 1) {
            // An empty result array, as when the request is interrupted, is reported as a
            // cancellation.
            if (grantResults.length == 0) {
                sendResultAndFinish(Activity.RESULT_CANCELED, new ArrayList<>());
                return;
            }

            List<String> denied = new ArrayList<>();

            for (int i = 0; i < grantResults.length; i++) {
                // The first denied permission that needs no rationale, while no dialog has been
                // shown yet, opens the app-info dialog and returns without a result, discarding
                // denied entries collected so far. Example: for [READ, WRITE] with results
                // [GRANTED, DENIED] and a rationale still available for WRITE, denied becomes
                // [WRITE] and the activity finishes with RESULT_OK.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED &&
                        !shouldShowRequestPermissionRationale(permissions[i]) &&
                        !firstDialogShown && !appInfoDialogShown) {
                    showAppInfoDialog();
                    return;
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    denied.add(permissions[i]);
                }
            }
            sendResultAndFinish(RESULT_OK, denied);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //adding action listener
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CANCEL_PERM);
        filter.addAction(ACTION_TURN_ON_PERM);
        // This registration is paired with the unregister call in onStop, so each start adds the
        // receiver exactly once.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        // This check runs on every start, including after returning from a settings screen, so it
        // uses the current grant state rather than the list passed at launch.
        boolean needsPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Arrays.equals(requestedPermissions, storagePermissions)) {
            Boolean checkAllFilesPerm = Utils.hasStoragePermission(getApplicationContext());
            if (checkAllFilesPerm) {
                needsPermissions = false;
            }
        } else {
            final String[] ungrantedPermissions = filterUngrantedPermissions(this, requestedPermissions);
            needsPermissions = ungrantedPermissions.length != 0;
        }

        if (needsPermissions) {
            requestRuntimePermissions();
        } else {
            sendResultAndFinish(RESULT_OK, new ArrayList<>());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }
}
