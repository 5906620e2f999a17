/*
 * Starts the background scans that system events call for. A package added or replaced is scanned
 * by BDScanOnInstallWorker, mounted storage by BDScanOnMountWorker, and when the network is back
 * after a failed on-install or on-mount scan, ScanNotScannedAppsWorker scans what was missed. A
 * file written to the Download folder is scanned through startDownloadScan. register is called
 * once per process; it keeps the receiver and the folder observer for the life of the process.
 */
package com.lantavia.scanner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.FileObserver;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import app.core.ScanPrefs;
import app.core.ServiceLocator;

import com.bd.android.shared.BDUtils;
import com.lantavia.antivirus.workers.ScanNotScannedAppsWorker;
import com.lantavia.scanner.BDScanOnInstallWorker;
import com.lantavia.scanner.BDScanOnMountWorker;
import com.lantavia.scanner.DownloadScanCacheKt;

import java.io.File;

import static com.bd.android.shared.WorkManagerUtilsKt.getSafeWMInstance;

public final class ScanTriggers extends BroadcastReceiver {

    private static ScanTriggers receiver;
    private static FileObserver downloadsObserver;

    public static synchronized void register(Context context) {
        if (receiver != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        receiver = new ScanTriggers();
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addDataScheme("package");
        ContextCompat.registerReceiver(appContext, receiver, packages, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addDataScheme("file");
        ContextCompat.registerReceiver(appContext, receiver, media, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(appContext, receiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        downloadsObserver = new FileObserver(downloads.getPath(),
                FileObserver.CREATE | FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                if (path != null) {
                    DownloadScanCacheKt.startDownloadScan(appContext, new File(downloads, path).getPath());
                }
            }
        };
        downloadsObserver.startWatching();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) && intent.getData() != null) {
            Data input = new Data.Builder()
                    .putString("packageName", intent.getData().getSchemeSpecificPart())
                    .putBoolean(Intent.EXTRA_REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                    .build();
            getSafeWMInstance(context).enqueue(new OneTimeWorkRequest.Builder(BDScanOnInstallWorker.class)
                    .setInputData(input).build());
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            BDScanOnMountWorker.Companion.startDelayedOnMountScan(context);
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action) && BDUtils.isInternetOn(context)) {
            ScanPrefs prefs = ServiceLocator.getPreferences(context);
            if (!prefs.isOnInstallSuccess() || !prefs.isOnMountSuccess()) {
                Data input = new Data.Builder()
                        .putBoolean("on_install", prefs.isOnInstallSuccess())
                        .putBoolean("on_mount", prefs.isOnMountSuccess())
                        .build();
                getSafeWMInstance(context).enqueueUniqueWork("scan_not_scanned_apps", ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(ScanNotScannedAppsWorker.class).setInputData(input).build());
            }
        }
    }
}
