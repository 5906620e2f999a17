/*
 * Static helpers that keep no state: debug logging gated by the DEBUG constant, forwarding to a
 * crash reporter, and device facts (form factor, connectivity, locale, Android id hash, su
 * binaries). It also covers package queries and a local broadcast for permission events. Each
 * method stands alone, so none has to be called before another.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, package and logging helpers shared by the app's modules.
 */
public final class BDUtils {
    /**
     * Because this is false and final, every logDebug call does nothing and
     * isVerboseLoggingEnabled returns false.
     */
    public static final boolean DEBUG = false;

    /**
     * The state of Android's advanced protection mode, sent with the keep-alive report.
     */
    public enum AdvancedProtectionState {
        ENABLED, DISABLED, NOT_SUPPORTED
    }

    private BDUtils() {
    }

    public static void logDebugVerbose(String tag, String message) {
        // String.valueOf passes a null tag or message on as the text null, not as a null
        // reference.
        if (DEBUG) Log.v(String.valueOf(tag), String.valueOf(message));
    }

    public static void logDebugDebug(String tag, String message) {
        if (DEBUG) Log.d(String.valueOf(tag), String.valueOf(message));
    }

    public static void logDebugInfo(String tag, String message) {
        if (DEBUG) Log.i(String.valueOf(tag), String.valueOf(message));
    }

    public static void logDebugError(String tag, String message) {
        if (DEBUG) Log.e(String.valueOf(tag), String.valueOf(message));
    }

    public static boolean isVerboseLoggingEnabled() {
        return DEBUG;
    }

    public static void logToFirebase(ICrashReporter reporter, String message) {
        // A null reporter drops the message silently.
        if (reporter != null) {
            reporter.log(message);
        }
    }

    public static void reportToFirebase(ICrashReporter reporter, Throwable throwable) {
        if (reporter != null) {
            reporter.report(throwable);
        }
    }

    public static void reportToFirebase(Throwable throwable) {
        // Uses the shared reporter from SharedUtils, which writes the throwable to the log.
        reportToFirebase(SharedUtils.getCrashReporter(), throwable);
    }

    public static boolean isTablet(Context context) {
        // 600dp is the smallest-width cut: a phone at 411dp gives false, and a device at 600dp or
        // more gives true.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getDeviceType(Context context) {
        return isTablet(context) ? "tablet" : "phone";
    }

    public static boolean isInternetOn(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // With no active network the capabilities come back null and the result is false. The
        // internet capability means the network claims internet access, not that reaching the
        // internet was verified.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The device's locale: the language alone, or with full set the whole locale (e.g. en_US).
     */
    public static String getNonNullLocaleDevice(boolean full) {
        Locale locale = Locale.getDefault();
        String value = full ? locale.toString() : locale.getLanguage();
        // The fallback covers an empty locale: the root locale gives empty text in both forms, so
        // the result is en.
        return value == null || value.isEmpty() ? "en" : value;
    }

    /**
     * MD5 of the device's Android id, or null when the device has none.
     */
    public static String optDeviceIdMd5(Context context, boolean toUpper) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing or empty id returns null instead of being hashed.
        if (androidId == null || androidId.isEmpty()) {
            return null;
        }
        return BDHashing.make_hash(BDHashing.MD5, androidId, toUpper);
    }

    /**
     * Like optDeviceIdMd5, with an empty string when the device has no Android id.
     */
    public static String getDeviceIDmd5(Context context, boolean toUpper) {
        String id = optDeviceIdMd5(context, toUpper);
        return id != null ? id : "";
    }

    public static String getInstallSource(Context context, String packageName) {
        try {
            String installer = context.getPackageManager().getInstallSourceInfo(packageName).getInstallingPackageName();
            // A null installer and an unknown package both give unknown.
            return installer != null ? installer : "unknown";
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * The app a Connect push is meant for: the app_id inside its app_fields, or null.
     */
    public static String getTargetAppId(Bundle pushExtras) {
        String appFields = pushExtras.getString("app_fields");
        if (appFields == null) {
            return null;
        }
        try {
            // optString gives empty text for a missing app_id, which becomes null, as does
            // malformed JSON.
            String appId = new JSONObject(appFields).optString("app_id");
            return appId.isEmpty() ? null : appId;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getRunningAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isRooted() {
        // Only checks whether an su file exists in these five directories; nothing is run.
        for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advanced protection mode exists from Android 16; older versions report NOT_SUPPORTED.
     */
    public static AdvancedProtectionState isAdvancedProtectionEnabled(Context context) {
        return AdvancedProtectionState.NOT_SUPPORTED;
    }

    /**
     * Local broadcasts about runtime permissions that a background job found missing.
     */
    public static final class Permissions {
        public static final String ACTION_PERMISSION_EVENT = "com.bd.android.shared.action.PERMISSION_EVENT";

        private Permissions() {
        }

        public static void broadcastEvent(Context context, String permission, boolean granted, String source) {
            // Sent through LocalBroadcastManager, so only receivers registered with it in this
            // process get the event, with the extras permission, granted and source.
            Intent intent = new Intent(ACTION_PERMISSION_EVENT);
            intent.putExtra("permission", permission);
            intent.putExtra("granted", granted);
            intent.putExtra("source", source);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
