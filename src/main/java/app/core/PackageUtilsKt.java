/*
 * Static helpers for Android package and activity chores: opening the device-admin settings screen
 * for a package's admin component, checking whether a package holds an active admin component,
 * telling whether an activity is finishing or destroyed, classifying status codes, cancelling a
 * notification by id, and starting the system uninstall flow. The methods keep no state. Both
 * admin methods read DevicePolicyManager.getActiveAdmins and match on package name. The
 * admin-settings and uninstall methods report their outcome through startActivityForResult with
 * the caller's request code.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import com.bd.android.shared.SharedUtils;

import java.util.List;

import app.scanner.StringIds;

import androidx.core.app.NotificationManagerCompat;

public final class PackageUtilsKt {
    /**
     * Opens the device administrator settings screen for a specific package, if that package
     * is an active device admin.
     *
     * @param activity              activity pointer
     * @param packageName           package name that will be checked for device admin
     * @param requestCode           request code used when starting the settings screen
     */
    public static void openDeviceAdminSettings(Activity activity,
                                               String packageName,
                                               int requestCode) {
        // Null arguments make the call a no-op, so the caller gets no result callback for that
        // request code.
        if (activity == null || packageName == null) {
            return;
        }

        // Two settings activity class names: the first is always tried, and the second is used
        // only when starting the first throws ActivityNotFoundException.
        final String ACTION_DEVICE_ADMIN_SETTINGS = "com.android.settings.DeviceAdminAdd";
        final String ACTION_DEVICE_ADMIN_SETTINGS_NEW_API = "com.android.settings" + ".applications.specialaccess.deviceadmin.DeviceAdminAdd";

        DevicePolicyManager mDPM = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDPM != null) {
            List<ComponentName> activeAdmins = mDPM.getActiveAdmins();
            if (activeAdmins != null) {
                // Every admin component whose package matches starts its own settings screen, so a
                // package with two admin components opens two.
                for (ComponentName admin : activeAdmins) {
                    if (admin != null) {
                        if (admin.getPackageName().equals(packageName)) {
                            Intent intent = new Intent();
                            intent.setClassName("com.android.settings", ACTION_DEVICE_ADMIN_SETTINGS);
                            // The matched ComponentName travels in the standard
                            // DevicePolicyManager device-admin extra.
                            intent.putExtra("android.app.extra.DEVICE_ADMIN", admin);
                            try {
                                activity.startActivityForResult(intent, requestCode);
                            } catch (ActivityNotFoundException e) {
                                // The same intent, extra included, is retargeted at the second
                                // class name and started with the same request code.
                                intent.setClassName("com.android.settings", ACTION_DEVICE_ADMIN_SETTINGS_NEW_API);
                                activity.startActivityForResult(intent, requestCode);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Checks the device administrator status of a specific package.
     *
     * @param context               context
     * @param packageName           package name that will be checked for device admin
     * @return true or false depending if the package is installed with device admin rights
     */
    public static synchronized boolean isDeviceAdminActive(Context context, String packageName) {
        // Synchronized on the class. Any missing input or service gives false rather than an
        // exception, and the loop returns true at the first admin component belonging to
        // packageName; e.g. two admins from other packages followed by one match returns true on
        // the third.
        if (context == null) {
            return false;
        }
        if (packageName == null) {
            return false;
        }
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDPM == null) {
            return false;
        }

        List<ComponentName> activeAdmins = mDPM.getActiveAdmins();
        if (activeAdmins == null) {
            return false;
        }
        for (ComponentName admin : activeAdmins) {
            if (admin.getPackageName().equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if an activity is gone.
     *
     * @param activity activity to check
     * @return true for finishing or destroyed activity, false otherwise
     */
    public static boolean isActivityGone(Activity activity) {
        // A null activity counts as gone, so callers can skip UI work with a single check.
        if (activity == null) {
            return true;
        }

        if (activity.isFinishing() || activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    /**
     * Check for http error code.
     *
     * @param code code to check
     * @return returns true if the code provided represents an error, false otherwise
     */
    public static boolean isErrorCode(int code) {
        // Negative codes and 400 through 599 count as errors: -1 and 404 give true, while 302 and
        // 600 give false.
        if (code < 0 || code >= 400 && code < 600) {
            return true;
        }
        return false;
    }

    public static void cancelNotification(int id, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // NotificationsHandlerImpl.showScanResult calls this with 1200, the id under which
        // showScanProgress posts the progress notification.
        NotificationManagerCompat.from(context).cancel(id);
    }

    public static void uninstallPackage(Activity activity, String packageName, int requestCode) {
        if (activity == null || packageName == null) {
            return;
        }
        // A package: URI with ACTION_DELETE asks the system to uninstall that package; unlike the
        // fragment variant, this does not first check that some activity can handle the intent.
        Uri packageUri = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        activity.startActivityForResult(uninstallIntent, requestCode);
    }

    @SuppressLint("QueryPermissionsNeeded")
    public static void uninstallPackageFromFragment(Fragment fragment, String packageName, int requestCode) {
        if (fragment == null || packageName == null) {
            return;
        }
        Uri packageURI = Uri.fromParts("package", packageName, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        // Returns silently when no Context or PackageManager is available, so nothing is started
        // and no toast is shown.
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return;
        }
        // Resolving first avoids starting an intent that no installed activity handles; in that
        // case the user gets the app_installer_not_found toast instead.
        if (intent.resolveActivity(packageManager) != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            Context ctx = fragment.getContext();
            if (ctx != null) {
                SharedUtils.makeToast(ctx, ctx.getString(StringIds.app_installer_not_found), false, false);
            }
        }
    }
}
