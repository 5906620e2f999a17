/*
 * Starts the background scans that system events call for. A package added or replaced is scanned
 * by BDScanOnInstallWorker, mounted storage by BDScanOnMountWorker, and a file written to the
 * Download folder through startDownloadScan. (What a failed scan missed is rescanned when the
 * network is back: BDScanReceiver does that.) register is called once per application; it keeps
 * the receiver and the folder observer for the life of the process.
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
import androidx.work.OneTimeWorkRequest;

import com.lantavia.scanner.BDScanOnInstallWorker;
import com.lantavia.scanner.BDScanOnMountWorker;
import com.lantavia.scanner.DownloadScanCacheKt;

import java.io.File;

import static com.bd.android.shared.WorkManagerUtilsKt.getSafeWMInstance;

public final class ScanTriggers extends BroadcastReceiver {

    private static Context registeredContext;
    private static FileObserver downloadsObserver;

    public static synchronized void register(Context context) {
        final Context appContext = context.getApplicationContext();
        if (appContext == registeredContext) {
            return;
        }
        registeredContext = appContext;
        ScanTriggers receiver = new ScanTriggers();
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addDataScheme("package");
        ContextCompat.registerReceiver(appContext, receiver, packages, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addDataScheme("file");
        ContextCompat.registerReceiver(appContext, receiver, media, ContextCompat.RECEIVER_NOT_EXPORTED);

        final File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        if (downloadsObserver != null) {
            downloadsObserver.stopWatching();
        }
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
        }
    }
}
