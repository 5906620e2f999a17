package com.bd.android.shared.velroro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.shared.BDUtils;

/**
 * Utility class containing various methods used internally.
 */
class CloudCommUtils {

    private static final String logTag = "e";

    /**
     * Utility method to append UNIX-like forward slash character at the end of the server url as needed internally
     *
     * @param url any URL to be appended to
     * @return a url that contains at the end of it the UNIX-like forward slash character
     */
    static String withTrailingSlash(String url){
        if (url.endsWith("/")) {
            return url;
        } else {
            return url + "/";
        }
    }

    /**
     * Builds the User-Agent value from application parameters.
     *
     * @param context any valid ctx to package manager
     * @return current value for User-Agent
     */
    static String buildUserAgent(Context context) {
        // A null context gives null, and the caller then sends no User-Agent header.
        if (context == null) {
            return null;
        }

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // Kept when the package lookup fails.
        String versionName = "1.0_default_version";
        try {
            versionName = pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logDebugError(logTag, e.toString());
        }

        String release = Build.VERSION.RELEASE;
        String androidVer = "Android " + release;

        // prepend package_name, add android version, device model and build
        String userAgent = packageName + "/" + versionName + " (" + androidVer + "; " + Build.MODEL + "/" + Build.ID + ")";
        // Shape example: "com.app/2.1 (Android 13; MODEL/ID)".
        return userAgent;
    }

    static String joinPath(String baseUrl, String suffix) {
        String url = baseUrl;

        if (suffix != null && !suffix.isEmpty()) {
            if (baseUrl.endsWith("/")) {
                url = baseUrl + (suffix.startsWith("/") ? suffix.substring(1) : suffix);
            } else {
                url = baseUrl + (suffix.startsWith("/") ? suffix : ("/" + suffix));
            }

            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        return url;
    }

}
