package app.scanner;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bd.android.shared.BDUtils;

/**
 * Process-wide singleton. initInstance must run before getInstance or
 * ThreatUtils.getAppDisplayName is used, because getInstance returns null until then.
 */
public class AppManager {

    private PackageManager packageManager;

    private static AppManager instance;

    private AppManager(Context context) {
        // Only the PackageManager is kept, not the context passed in.
        packageManager = context.getPackageManager();
    }

    /**
     * @return the existing instance of {@link AppManager} or null if it does not exist.
     */
    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Get the already existing instance of {@link AppManager} or create new one if it does not
     * exists.
     *
     * @return the instance of {@link AppManager}
     */
    public static AppManager initInstance(Context context) {
        // The check is unsynchronized. The first context passed in wins and later ones are
        // ignored.
        if (instance == null) {
            instance = new AppManager(context);
        }
        return instance;
    }

    /**
     * Returns null for a null package name or when the icon lookup throws for any reason.
     */
    public Drawable getAppIcon(String packageName) {
        Drawable icon = null;
        if (packageName != null && packageManager != null) {
            try {
                icon = packageManager.getApplicationIcon(packageName);
            } catch (Exception e) {
                icon = null;
            }
        }
        return icon;
    }

    /**
     * Returns the name of the application, pretty name
     *
     * @param packageName   the package name of the application
     *
     * @return          application name or null if Exception
     */
    public String getAppPrettyName(String packageName) {
        String ps = null;
        // An unknown package yields null without logging; any other exception is logged and also
        // yields null.
        try {
            PackageItemInfo pkgInfo = packageManager.getApplicationInfo(packageName, 0);
            if (pkgInfo != null) {
                ps = pkgInfo.loadLabel(packageManager).toString();
            } else {
                BDUtils.logDebugError(AppManager.class.getSimpleName(),
                    "can not get app info for package " + packageName + " in AppManager - GetAppPrettyName");
                return null;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
        } catch (Exception e) {
            BDUtils.logDebugError(AppManager.class.getSimpleName(),
                "Erro in GetAppPrettyName - AppManager: " + e.toString());
        }

        return ps;
    }

    /**
     * Check if the package is still installed, for a specific package name.
     *
     * @param packName     the package name of the application
     *
     * @return          true if the package is installed or false otherwise
     */
    public boolean isPackageInstalled(String packName) {
        if(packName == null)
            return false;

        // Only NameNotFoundException is caught, so other exceptions reach the caller.
        try {
            PackageInfo pinfo = packageManager.getPackageInfo(packName, 0);
            if (pinfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }
}
