/*
 * Static helpers for device-admin status, uninstall prompts, activity liveness, error-code checks
 * and cancelling notifications. The methods taking an Activity, Fragment, Context or package name
 * return, or give false, on null input instead of throwing. The device-admin methods read the
 * active admins from DevicePolicyManager and match them by package name. The uninstall helpers
 * send ACTION_DELETE for a package URI with a request code, so the caller receives the outcome as
 * an activity result.
 */
package app.security

import android.annotation.SuppressLint
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import app.scanner.StringIds
import app.window.NotificationHelper
import com.bd.android.shared.SharedUtils

object AppSecurityUtils {
    /**
     * Returns the reference unchanged, or throws a NullPointerException with no message when it is
     * null.
     */
    fun <T : Any> requireNonNull(reference: T?): T = reference ?: throw NullPointerException()

    fun openDeviceAdminSettings(activity: Activity?, packageName: String?, requestCode: Int) {
        if (activity == null || packageName == null) {
            return
        }

        val settingsPackage = "com.android.settings"
        val preUpdateClass = "$settingsPackage.DeviceAdminAdd"
        val postUpdateClass = "$settingsPackage.applications.specialaccess.deviceadmin.DeviceAdminAdd"
        // If the policy service or its active-admin list is null, the method returns without
        // launching anything.
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?
        val admins = dpm?.activeAdmins ?: return

        // The loop does not stop at the first match: each admin component of the package launches
        // its own settings screen.
        for (admin in admins) {
            if (admin != null && admin.packageName == packageName) {
                val intent = Intent()
                intent.setClassName(settingsPackage, preUpdateClass)
                // The admin ComponentName goes under the framework's device-admin extra key, so
                // the settings screen knows which admin to show.
                intent.putExtra("android.app.extra.DEVICE_ADMIN", admin)

                // Older settings apps use the first class name, newer ones the second
                try {
                    activity.startActivityForResult(intent, requestCode)
                } catch (_: ActivityNotFoundException) {
                    // If this second start also fails, its ActivityNotFoundException propagates to
                    // the caller.
                    intent.setClassName(settingsPackage, postUpdateClass)
                    activity.startActivityForResult(intent, requestCode)
                }
            }
        }
    }

    /**
     * Locks on the AppSecurityUtils object; returns true if any active admin component belongs to
     * packageName, and false when no policy service or admin list is available.
     */
    @Synchronized
    fun isDeviceAdminActive(context: Context?, packageName: String?): Boolean {
        if (context == null || packageName == null) {
            return false
        }

        val activeAdmins = (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?)
            ?.activeAdmins ?: return false

        return activeAdmins.any { it.packageName == packageName }
    }

    fun isActivityGone(activity: Activity?): Boolean {
        // Reports an activity as gone when it is null, already finishing or destroyed; any one of
        // these is enough.
        return activity == null || activity.isFinishing || activity.isDestroyed
    }

    fun isErrorCode(code: Int): Boolean {
        // Treats HTTP 4xx and 5xx codes and any negative value as errors: 404 and -1 count as
        // errors, while 200 and 302 do not.
        return (code in 400..599) || (code < 0)
    }

    fun cancelNotification(id: Int, context: Context) {
        NotificationHelper.getInstance(context).cancel(id)
    }

    fun startUninstall(activity: Activity?, packageName: String?, requestCode: Int) {
        if (activity == null || packageName == null) {
            return
        }

        // Builds a URI of the form package:<name>, which ACTION_DELETE uses to pick the app to
        // uninstall.
        val uri = Uri.fromParts("package", packageName, null)
        val intent = Intent(Intent.ACTION_DELETE, uri)
        // The result arrives in the activity's onActivityResult under requestCode; unlike the
        // fragment variant, no resolution check is made first.
        activity.startActivityForResult(intent, requestCode)
    }

    @SuppressLint("QueryPermissionsNeeded")
    fun startUninstallForFragment(fragment: Fragment?, packageName: String?, requestCode: Int) {
        if (fragment == null || packageName == null) {
            return
        }

        val uri = Uri.fromParts("package", packageName, null)
        val intent = Intent(Intent.ACTION_DELETE, uri)

        val context = fragment.s()
        // Without a context or package manager, the method returns without showing a toast.
        val packageManager = context?.packageManager ?: return
        // The delete intent is started only when some activity can handle it; otherwise the
        // StringIds.noUninstallActivity text is shown as a toast.
        if (intent.resolveActivity(packageManager) != null) {
            fragment.startActivityForResult(intent, requestCode)
            return
        }

        val toastContext = fragment.y()
        // No toast is shown when this context is null.
        if (toastContext != null) {
            SharedUtils.makeToast(
                toastContext,
                toastContext.getString(StringIds.noUninstallActivity),
                false,
                false,
            )
        }
    }
}
