/*
 * Helpers of the engine task: install and update times of a package, and the engine's verdict
 * code turned into a scan status (0 clean, 1 malware, 2 aggressive adware, 4 adware, 8 potentially
 * unwanted; anything else is a missing verdict, -302).
 */
package com.lantavia.scanner.server;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class ScanServerUtils {

    private ScanServerUtils() {
    }

    static long getInstallTime(PackageManager manager, String packageName) {
        PackageInfo info = getPackageInfo(manager, packageName);
        return info != null ? info.firstInstallTime : 0;
    }

    static long getUpdateTime(PackageManager manager, String packageName) {
        PackageInfo info = getPackageInfo(manager, packageName);
        return info != null ? info.lastUpdateTime : 0;
    }

    static int convertToScanStatus(int code) {
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 8:
                return code;
            default:
                return -302;
        }
    }

    private static PackageInfo getPackageInfo(PackageManager manager, String packageName) {
        try {
            return manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
