/*
 * Listens for package added and removed broadcasts and, when an app is really uninstalled, tells
 * PendingAppsDb to drop it. Everything goes through the single shared INSTANCE.
 * registerReceiver and unregisterReceiver check a static flag, so a repeated call is logged and
 * ignored instead of registering twice or unregistering a receiver that is not registered.
 * onReceive takes the package name by cutting the package: scheme off the intent data.
 */
package com.lantavia.scanner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bd.android.shared.BDUtils;
import app.scan.db.PendingAppsDb;

import androidx.core.content.ContextCompat;

public final class PackageChanges extends BroadcastReceiver {

    public static final PackageChanges INSTANCE = new PackageChanges();

    private static final String TAG = "PackageChangesScanReceiver";
    private static final int PACKAGE_SCHEME_PREFIX_LENGTH = "package:".length();

    private static boolean isRegistered;

    private PackageChanges() {}

    /**
     * The package data scheme is required, because these broadcasts carry a package: URI as data
     * and a filter without the scheme would not match them.
     */
    private IntentFilter getIntentFiler() {
        IntentFilter packageActionsFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageActionsFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageActionsFilter.addDataScheme("package");
        return packageActionsFilter;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if ((intent == null) || (ctx == null)) {
            BDUtils.logDebugDebug(TAG, "Intent or context is null, returning");
            return;
        }

        String action = intent.getAction();
        final String data = intent.getDataString();

        // Data shorter than the package: prefix would make substring throw, so such intents are
        // dropped.
        if ((action == null) || (data == null) || (data.length() < PACKAGE_SCHEME_PREFIX_LENGTH)) {
            BDUtils.logDebugDebug(TAG, "Action, data null or data string length too short, returning");
            return;
        }

        // For example, package:com.example.app yields com.example.app.
        final String packageName = data.substring(PACKAGE_SCHEME_PREFIX_LENGTH);

        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // EXTRA_REPLACING marks the removal half of an app update. The app stays installed, so
            // its pending scan is kept.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                BDUtils.logDebugDebug(TAG, "Package replacement instead of removal, returning");
                return;
            }
            PendingAppsDb.getInstance().deletePendingApp(packageName);
        } else {
            BDUtils.logDebugDebug(TAG, "Action is not package removed, returning");
        }
    }

    public final void registerReceiver(Context hostContext) {
        if (isRegistered) {
            BDUtils.logDebugDebug(TAG, "Receiver already registered, returning");
        } else {
            ContextCompat.registerReceiver(hostContext, this,
                    INSTANCE.getIntentFiler(), 4);
            isRegistered = true;
        }
    }

    public final void unregisterReceiver(Context hostContext) {
        if (!isRegistered) {
            BDUtils.logDebugDebug(TAG, "Receiver already stopped, returning");
        } else {
            hostContext.unregisterReceiver(this);
            isRegistered = false;
        }
    }
}
