/*
 * Device helpers of the scanner: storage state and permission, installed package lookups, the
 * ongoing notification of the scan workers, and the network/battery conditions of sample uploads.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.notifications.NotificationsUtils;
import com.lantavia.antivirus.R;

public final class Utils {

    private Utils() {
    }

    /**
     * 1 when the shared storage is mounted read-write, 2 when mounted read-only, 3 when it is not
     * usable.
     */
    public static int getMediaAccess() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 1;
        }
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 2;
        }
        return 3;
    }

    /**
     * From Android 11 the scanner needs all-files access; before that, the storage read permission.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    /**
     * The base APK of an installed package, or null when it is not installed.
     */
    public static String getApkPathFromPackageName(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        return info.applicationInfo.sourceDir;
    }

    public static NotificationCompat.Builder getPermanentNotificationBuilder(Context context) {
        return NotificationsUtils.getForegroundServicesNotification(context, R.color.notification_icon_color);
    }

    public static boolean isNetworkNotMetered(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !manager.isActiveNetworkMetered();
    }

    /**
     * True while the device is plugged in.
     */
    public static boolean isBatteryCharged(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
