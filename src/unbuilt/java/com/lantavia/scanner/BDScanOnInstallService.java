/*
 * Runs on-install scans of single packages requested through "scanning" intents and reports them
 * as broadcasts limited to this app's package. handleScanIntent initializes the ScanEngine
 * singleton, then records the package's start time and increments runningScans under the
 * scanStartTimes lock. It then starts the scan with an InstallScanListener carrying the intent's
 * REPLACING flag. The listener relays progress, sends the result broadcast and decrements
 * runningScans, and the service stops once that count reaches zero. A DURATION extra is added only
 * to a one-entry result whose package still has a recorded start time.
 */
package com.lantavia.scanner;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bd.android.shared.services.ForegroundService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import logging.DebugLog;
import scan.ScanListener;
import scan.ScanResult;

/**
 * Scans one package per "scanning" intent and broadcasts progress and the result to this app only.
 * It stops itself after the result of the last running scan, or when there is nothing to scan.
 */
public class BDScanOnInstallService extends ForegroundService {

    /**
     * Keys are package names and values are elapsedRealtime at scan start; an entry is removed
     * when its single-package result is sent. A second scan of the same package overwrites the
     * time, while runningScans still counts both scans.
     */
    private final Map<String, Long> scanStartTimes = new HashMap<>();

    /** Number of scans started and not yet finished, guarded by the scanStartTimes lock. */
    private int runningScans;

    private void handleScanIntent(Intent intent) {
        String action = intent.getAction();
        // A null or empty action returns here without stopping; onStartCommand already stops the
        // service for a null action.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        Bundle data = intent.getExtras();

        if (action.equals("scanning")) {
            if (data != null && data.containsKey("packageName")) {
                String packageName = data.getString("packageName");

                ScanEngine.initialize(this);
                ScanEngine scanner = ScanEngine.getInstance();
                if (scanner.isOnInstallScanEnabled()) {
                    synchronized (scanStartTimes) {
                        scanStartTimes.put(packageName, SystemClock.elapsedRealtime());
                        runningScans++;
                    }
                    scanner.scanPackage(packageName, new InstallScanListener(intent.getBooleanExtra("android.intent.extra.REPLACING", false)));
                } else {
                    // Stops when on-install scanning is disabled, without changing runningScans.
                    stopSelf();
                }
            } else {

                stopSelf();
            }
        }
    }

    private class InstallScanListener implements ScanListener {

        /**
         * Passed back as the REPLACING extra of the result broadcast.
         */
        private boolean replacing;

        InstallScanListener(boolean replacing) {
            this.replacing = replacing;
        }


        @Override
        public void onProgress(int progressType, String packageAnalyzed, int progress) {
            sendProgressBroadcast(progressType, packageAnalyzed, progress);
        }

        @Override
        public void onScanResult(ArrayList<ScanResult> results) {
            sendResultBroadcast(results, replacing);
            synchronized (scanStartTimes) {
                // With two scans running, the first result leaves 1 and the second reaches 0 and
                // stops the service; the reset keeps the count from staying below zero.
                if (--runningScans <= 0) {
                    runningScans = 0;
                    stopSelf();
                }
            }
        }
    }

    private synchronized void sendProgressBroadcast(int progressType, String packageAnalyzed, int progress) {
        Intent intent = new Intent("com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS");
        intent.setPackage(getPackageName());
        intent.putExtra("PROGRESS_TYPE", progressType);
        intent.putExtra("PACKAGE_ANALYZED", packageAnalyzed);
        intent.putExtra("PROGRESS", progress);
        DebugLog.write(ScanEngine.getInstance().getContext(), "BDScanOnInstallService." + progressType + "/" + packageAnalyzed + "/" + progress);
        sendBroadcast(intent);
    }

    private synchronized void sendResultBroadcast(ArrayList<ScanResult> results, boolean isUpdate) {
        Intent intent = new Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT");
        intent.setPackage(getPackageName());


        // A list of any other size is broadcast unchanged and without DURATION.
        if (results.size() == 1) {
            ScanResult appResult = results.get(0);
            // Package no longer present on the device
            if (!PackageChecker.isPackageInstalled(this, appResult.packageName)){
                results.get(0).resultCode = -301;
            }

            synchronized (scanStartTimes) {
                String mPackageName = appResult.packageName;
                if (scanStartTimes.containsKey(mPackageName)) {
                    Long scanStartTime = scanStartTimes.remove(mPackageName);
                    if (scanStartTime != null) {
                        long duration = SystemClock.elapsedRealtime() - scanStartTime;
                        // Sent as a String of milliseconds, so a scan started at 1000 and finished
                        // at 3500 gives "2500".
                        intent.putExtra("DURATION", duration + "");
                    }
                }
            }
        }


        intent.putExtra("RESULT_LIST", results);
        intent.putExtra("android.intent.extra.REPLACING", isUpdate);

        DebugLog.write(ScanEngine.getInstance().getContext(), "BDScanOnInstallService.listSize="+results.size()+"/"+isUpdate);




        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        handleScanIntent(intent);

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }
}
