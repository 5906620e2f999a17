/*
 * Runs a mount scan when a "scanning" action arrives and reports progress and results as
 * broadcasts limited to this app's package. handleAction scans only if mount scanning is enabled
 * and the MountMonitor asks for a forced scan, has no recorded mount, or recorded one more than
 * 180000 ago on the TimeUtils clock; otherwise the service stops. mountTracker is set in onCreate,
 * so handleAction depends on onCreate having run. Results go out in broadcasts of up to 300
 * entries, and the service stops after sending them.
 */
package com.lantavia.scanner;

import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bd.android.shared.services.ForegroundService;

import java.util.ArrayList;

import logging.DebugLog;
import scan.ScanListener;
import scan.ScanResult;
import util.TimeUtils;

public class BDScanOnMountService extends ForegroundService {

    /**
     * Kept so onDestroy can remove it from the scanner.
     */
    private MountScanListener listener = null;
    private ScanEngine scanner = null;
    private MountMonitor mountTracker = null;
    /**
     * Holds the elapsedRealtime at scan start and is used for the DURATION extra.
     */
    private long scanStartTime = 0;

    private class MountScanListener implements ScanListener {
        @Override
        public void onProgress(int progressType, String packageAnalyzed, int progress) {
            sendProgressBroadcast(progressType, packageAnalyzed, progress);
        }

        @Override
        public void onScanResult(ArrayList<ScanResult> results) {
            sendResultChunks(results);
            stopSelf();
        }
    }

    private synchronized void sendProgressBroadcast(int progressType, String packageAnalyzed, int progress) {
        Intent intent = new Intent("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS");
        intent.setPackage(getPackageName());
        intent.putExtra("PROGRESS_TYPE", progressType);
        intent.putExtra("PACKAGE_ANALYZED", packageAnalyzed);
        intent.putExtra("PROGRESS", progress);
        DebugLog.write(ScanEngine.getInstance().getContext(), "BDScanOnMountService." + progressType + packageAnalyzed + progress);
        sendBroadcast(intent);
    }

    // Results are broadcast in chunks; only the last chunk carries the duration
    private synchronized void sendResultChunks(ArrayList<ScanResult> results) {
        // For 650 results this sends chunks of 300, 300 and 50; an empty list sends no broadcast
        // at all.
        final int chunkSize = 300;

        ArrayList<ScanResult> chunk = new ArrayList<>();

        long duration = SystemClock.elapsedRealtime() - scanStartTime;

        for (int index = 0; index < results.size(); ) {
            chunk.clear();
            for (int j = 0; j < chunkSize && index < results.size(); j++, index++) {
                chunk.add(results.get(index));
            }

            Intent intent = new Intent("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT");
            intent.setPackage(getPackageName());
            intent.putExtra("RESULT_LIST", chunk);
            // The logged size is the total result count, not the size of this chunk.
            DebugLog.write(ScanEngine.getInstance().getContext(), "BDScanOnMountService.listSize=" + results.size());

            if (index >= results.size()) {
                // DURATION here is a long, unlike the String that the install service sends.
                intent.putExtra("DURATION", duration);
            }

            sendBroadcast(intent);
        }


    }

    public void handleAction(String action) {
        // Any other action returns without scanning or stopping the service.
        if (action.equals("scanning")) {

            ScanEngine.initialize(this);
            scanner = ScanEngine.getInstance();

            long lastMount = mountTracker.getLastMountTime();

            if(scanner.isOnMountScanEnabled()) {
                // A lastMount of zero or less means no mount was recorded, so the scan starts.
                if (mountTracker.shouldForceScan() || lastMount <= 0 || TimeUtils.now() - lastMount > 180000L) {
                    scanStartTime = SystemClock.elapsedRealtime();
                    listener = new MountScanListener();
                    scanner.startMountScan(listener);
                } else {
                    stopSelf();
                }
            } else {
                stopSelf();
            }


        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mountTracker = MountMonitor.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is only set once a scan has started, so otherwise there is nothing to
        // remove.
        if (scanner != null && listener != null) {
            scanner.removeListener(listener);
            listener = null;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        handleAction(action);
        return Service.START_NOT_STICKY;
    }
}
