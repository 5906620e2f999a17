/*
 * Runs a device scan as an Android service and turns the scan engine's callbacks into app
 * broadcasts, notifications and reports. The "scanning" action makes startScan attach a
 * ScanCallback to the shared ScanEngine, joining a scan already running or starting one. Progress
 * passes through broadcastProgress, which broadcasts it to the app's own package and to the
 * notifier. Completion goes through handleScanResults, which sorts results into threats, reports
 * and stores them, and ends in broadcastResult. The service stops itself after completion or on
 * "stop_scanning", and bound clients read the last progress snapshot through LocalBinder.
 */
package com.lantavia.android.common.scanner.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import logging.DebugLog;
import logging.TraceLogger;

import timing.TimeSource;

import com.lantavia.scanner.ScanActions;
import com.lantavia.scanner.ScanEngine;
import com.lantavia.scanner.ScanNotifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scancore.ScanJobScheduler;
import scancore.ScanNotifier;
import scancore.ScanPreferences;
import scancore.Services;

import scanreport.ScanHelper;
import scanreport.ScanReporter;
import scanreport.ScanStatsTracker;
import scanreport.ScanStrings;

import threats.ScanResultStore;
import threats.ThreatInfo;
import threats.ThreatStore;

import scanstate.ScanStateListener;

import scanapi.ScanListener;
import scanapi.ScanResult;

public class ScanBackgroundService extends Service {
    /**
     * Last progress snapshot, written by broadcastProgress and read by bound clients through the
     * getters; onCreate sets progress to -1 so "no progress yet" differs from 0.
     */
    private int action;
    private int progress;
    private int scannedCount;
    private int toScanCount;
    private String packageName;

    private final String tag = getClass().getSimpleName();
    /**
     * Both are non-null only between startScan and stopScan; startScan uses the null scanner as
     * its guard, so a repeated "scanning" intent does not start the scan again.
     */
    private ScanCallback scanCallback = null;
    private ScanEngine scanner = null;
    private ScanPreferences preferences = null;
    private ArrayList<ThreatInfo> threats = null;
    private ScanResultStore resultStore = null;
    /**
     * scanStartTime is set in startScan and scanDuration after results arrive; while scanDuration
     * is still 0, broadcastResult leaves out the "scanTime" extra.
     */
    private long scanStartTime = 0L;
    private long scanDuration = 0L;
    private ScanStatsTracker statsTracker = Services.getStatsTracker();
    private ScanNotifier notifier = Services.getNotifier();
    private ScanReporter scanReporter = Services.getReporter();
    /**
     * Maps a normalized threat name to how often it was found; countThreat fills it and
     * statsTracker.trackScan receives it.
     */
    private Map<String, Integer> threatCounts = new HashMap<>();

    /**
     * Stores the values in the snapshot fields before broadcasting, so the getters agree with what
     * listeners received; setPackage keeps the broadcast inside this app.
     */
    private void broadcastProgress(int action, String pkg, int progress, int scanned, int toScan) {
        Intent bcastIntent = new Intent("com.lantavia.security.info_progress");
        bcastIntent.setPackage(this.getPackageName());

        this.progress = progress;
        this.packageName = pkg;
        this.action = action;
        this.scannedCount = scanned;
        this.toScanCount = toScan;

        bcastIntent.putExtra("action", action);
        bcastIntent.putExtra("package", pkg);
        bcastIntent.putExtra("progress", progress);
        bcastIntent.putExtra("SCANNED_COUNT", scanned);
        bcastIntent.putExtra("TO_SCAN_COUNT", toScan);

        this.progress = progress;
        TraceLogger.getInstance().log("ScanBackgroundService.BroadcastInfo:" + action + pkg + progress);
        this.sendBroadcast(bcastIntent);

        notifier.updateProgress(this, progress);
    }

    /**
     * Always sends the "info_result" broadcast first; the steps after it decide whether a result
     * notification is also shown.
     */
    private void broadcastResult(boolean bCancel, boolean bError, int errorCode, boolean bClean, int totalScanned) {
        DebugLog.log(tag, "BroadcastResultInfo: bCancel=" + bCancel + " bError=" + bError
                + " errorCode=" + errorCode + " bClean=" + bClean);

        Intent bcastIntent = new Intent("com.lantavia.security.info_result");
        bcastIntent.setPackage(this.getPackageName());

        bcastIntent.putExtra("error", bError);
        bcastIntent.putExtra("error_code", errorCode);
        bcastIntent.putExtra("cancel", bCancel);
        bcastIntent.putExtra("clean", bClean);
        bcastIntent.putExtra("total_scanned", totalScanned);
        if (scanDuration != 0L) {
            bcastIntent.putExtra("scanTime", scanDuration);
        }

        TraceLogger.getInstance().log("ScanBackgroundService.BroadcastResultInfo:" + bCancel + errorCode);
        this.sendBroadcast(bcastIntent);

        // A cancelled scan is marked completed and schedules job 1200, then returns without a
        // result notification.
        if (bCancel) {
            preferences.setScanCompleted(true);
            ScanJobScheduler.schedule(1200, this);
            return;
        }

        Intent callbackIntent = new Intent();

        String text = null;
        String scanStatus = "clean";
        callbackIntent.putExtra("error", bError);

        // For errors, "scan_status" is first put as an int and later replaced by the string form
        // at the shared put below; errorCode -1 ends as "-1".
        if (bError) {
            preferences.setScanCompleted(true);
            preferences.setLastScanSucceeded(false);
            callbackIntent.putExtra("error_code", errorCode);
            text = getString(ScanStrings.scan_result_error);
            callbackIntent.putExtra("scan_status", errorCode);
            scanStatus = String.valueOf(errorCode);
        } else {
            preferences.setScanCompleted(true);
            callbackIntent.putExtra("clean", bClean);
            if (bClean) {
                text = getString(ScanStrings.scan_result_clean);
            } else {
                // Report the first matching threat category, checked in this order.
                int totalFound = ScanHelper.getThreatFlags(this.threats);
                // Flags are tested as malware 0x1, then pua 0x8, then aggressive adware 0x2, then
                // adware 0x4. For flags 0x6, 0x1 and 0x8 are clear and 0x2 is set, so the status
                // is "aggressive_adware". With none of these bits set, status and text are both
                // null.
                if ((totalFound & 0x1) != 0) {
                    scanStatus = "malware";
                    text = getString(ScanStrings.scan_result_threats, getString(ScanStrings.threat_malware));
                } else if ((totalFound & 0x8) != 0) {
                    scanStatus = "pua";
                    text = getString(ScanStrings.scan_result_threats, getString(ScanStrings.threat_pua));
                } else if ((totalFound & 0x2) != 0) {
                    scanStatus = "aggressive_adware";
                    text = getString(ScanStrings.scan_result_threats, getString(ScanStrings.threat_aggressive_adware));
                } else if ((totalFound & 0x4) != 0) {
                    scanStatus = "adware";
                    text = getString(ScanStrings.scan_result_threats, getString(ScanStrings.threat_adware));
                } else {
                    scanStatus = null;
                }
            }
        }
        callbackIntent.putExtra("text_result_scan", text);
        callbackIntent.putExtra("scan_status", scanStatus);

        notifier.showResult(this, callbackIntent);
    }

    @SuppressLint({"StaticFieldLeak"})
    private void handleScanResults(ArrayList<ScanResult> results) {
        this.action = 0;

        if (results == null || results.isEmpty()) {
            scanReporter.reportScanAborted(this, new ScanStateListener(this));
            broadcastResult(false, true, 0, false, 0);
            return;
        }

        if (results.get(0) == null) {
            scanReporter.reportScanAborted(this, new ScanStateListener(this));
            broadcastResult(false, true, -1, false, 0);
            return;
        }

        // The field is replaced on each call, so the threat flags read in broadcastResult reflect
        // only this scan.
        threats = new ArrayList<>();
        ArrayList<ThreatInfo> backendList = new ArrayList<>();
        JSONObject metadata = new JSONObject();
        JSONArray unresolvedDetails = new JSONArray();
        int unresolvedCount = 0;
        int totalScanned = results.size();

        for (ScanResult r : results) {
            int scanCode = r.resultCode;

            if (ScanJobScheduler.isErrorCode(scanCode)) {
                scanReporter.reportScanAborted(this, new ScanStateListener(this));
                scanReporter.reportErrorCode(this, scanCode);
                broadcastResult(false, true, scanCode, false, totalScanned);
                return;
            }

            switch (scanCode) {
                case 0:
                    // A code 0 result with neither a target nor a threat name adds nothing.
                    if (r.target == null && r.threatName == null) break;
                    ThreatInfo ti = new ThreatInfo();
                    ti.threatName = r.threatName;
                    // A target starting with "/" is a file path (type 1), and anything else is a
                    // package name (type 0). "/sdcard/a.apk" becomes type 1 with path set, and
                    // "com.example" becomes type 0 with packageName set.
                    if (r.target != null && r.target.startsWith("/")) {
                        ti.type = 1;
                        ti.path = r.target;
                    } else {
                        ti.type = 0;
                        ti.packageName = r.target;
                    }
                    ti.resultCode = r.resultCode;
                    backendList.add(ti);
                    break;

                case 1:
                case 2:
                case 4:
                case 8:
                    unresolvedCount++;
                    // Details are kept only for the first 15 such results, while the count keeps
                    // growing; 20 results give a count of 20 with 15 details.
                    if (unresolvedCount <= 15) {
                        JSONObject detail = new JSONObject();
                        try {
                            detail.put("path", r.target);
                            detail.put("threat", r.threatName);
                            unresolvedDetails.put(detail);
                        } catch (JSONException ignored) {}
                    }
                    ThreatInfo ti2 = new ThreatInfo();
                    ti2.threatName = r.threatName;
                    if (r.target.startsWith("/")) {
                        ti2.type = 1;
                        ti2.path = r.target;
                    } else {
                        ti2.type = 0;
                        ti2.packageName = r.target;
                    }
                    ti2.resultCode = r.resultCode;
                    threats.add(ti2);
                    // Each threat-coded result also increments its normalized name in
                    // threatCounts.
                    countThreat(r.threatName);
                    break;

                // -308 ends handling as a cancellation: the result broadcast is sent with bCancel
                // true, the scan state is reset, and none of the later reporting or storing runs.
                case -308:
                    scanReporter.reportScanAborted(this, new ScanStateListener(this));
                    scanReporter.reportErrorCode(this, scanCode);
                    broadcastResult(true, false, scanCode, false, totalScanned);
                    ScanHelper.resetScanState(this);
                    return;
            }
        }

        // If building the metadata fails, it becomes null, which skips reportUnresolved but still
        // reports the scan as finished.
        try {
            metadata.put("apps_unresolved", unresolvedCount);
            metadata.put("details_unresolved", unresolvedDetails);
            metadata.put("scanned_apps", totalScanned);
        } catch (JSONException ignored) {
            metadata = null;
        }

        if (metadata != null) {
            scanReporter.reportUnresolved(this, metadata);
        }
        scanReporter.reportScanFinished(this);

        preferences.setLastScanTime(TimeSource.now());
        // The duration is measured from the start time recorded in startScan.
        scanDuration = TimeSource.now() - scanStartTime;
        preferences.setLastScanSucceeded(true);

        Context appCtx = this.getApplicationContext();
        Services.getScanObserver(appCtx).onScanFinished(appCtx);
        statsTracker.onScanFinished();

        // The stored scan counts as complete in scan mode 3 or while the engine still reports a
        // scan running.
        if (ScanNotifications.getScanMode() == 3 || ScanEngine.getInstance().isScanRunning()) {
            resultStore.setCompleteScan(true);
        } else {
            resultStore.setCompleteScan(false);
        }

        // The threat store is synced when settings are inactive or no sync has been recorded yet;
        // the flag then stops later runs from syncing while settings stay active.
        if (!Services.getSettings(getApplicationContext()).isActive() || !preferences.isThreatStoreSynced()) {
            ThreatStore ts = ThreatStore.getInstance();
            if (ts != null) {
                ts.sync();
                ScanHelper.markThreatsUpdated(this.getApplicationContext(), true);
                preferences.setThreatStoreSynced(true);
            }
        }

        // unresolvedTotal counts the code 0 entries in backendList, and threatTotal counts the
        // code 1, 2, 4 and 8 entries.
        int unresolvedTotal = backendList.size();
        int threatTotal = threats.size();

        // With threats, they are saved off the main thread and the non-clean result is broadcast
        // only after the save finishes. Without threats, a clean result is broadcast at once. The
        // reporting below runs without waiting for the save.
        if (threatTotal > 0) {
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    resultStore.saveThreats(threats);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    broadcastResult(false, false, 0, false, totalScanned);
                }
            }.execute(new Void[0]);
        } else {
            broadcastResult(false, false, 0, true, totalScanned);
        }

        scanReporter.reportResultCounts(this, unresolvedTotal, threatTotal);
        scanReporter.reportResults(this, results);
        statsTracker.trackScan(scanDuration, totalScanned, unresolvedCount, threatCounts);
        scanReporter.logResults(results);
    }

    /**
     * A name seen for the first time starts at 1, and later sightings add one to the stored count.
     */
    private void countThreat(String threat) {
        String normalized = ScanHelper.normalizeThreatName(threat);
        Integer count = threatCounts.get(normalized);
        int next = count != null ? count + 1 : 1;
        threatCounts.put(normalized, next);
    }

    /**
     * Creates the callback once and attaches it only when no scanner is held. It joins a running
     * engine scan through addCallback instead of restarting it, then reports the start, resets
     * scan state and schedules job 1201.
     */
    private void startScan() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback();
        }

        if (scanner == null) {
            scanner = ScanEngine.getInstance();
            scanStartTime = TimeSource.now();
            scanDuration = 0L;

            if (scanner.isScanRunning()) {
                scanner.addCallback(scanCallback);
            } else {
                scanner.startScan(scanCallback);
            }

            scanReporter.reportScanStarted(this);
            ScanHelper.resetScanState(this);
            ScanJobScheduler.schedule(1201, this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = Services.getPreferences(getApplicationContext());
        resultStore = ScanResultStore.getInstance();

        this.progress = -1;
        this.packageName = null;
        this.action = 0;

        // On API 26 and above the service goes to the foreground in onCreate, with notification id
        // 9999.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification foreground = ScanNotifications.from(this).buildNotification();
            startForeground(9999, foreground);
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.log(tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action means there is nothing to do, so the service stops without
        // asking to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        DebugLog.log(tag, "onStartCommand: sAction=" + action);
        if (action == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (action.equals("stop_scanning")) {
            stopScan();
            return START_NOT_STICKY;
        } else if (action.equals("scanning")) {
            startScan();
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Scan type 1 gets extra handling through ScanActions before the scan is stopped along
        // with the task.
        if (scanner != null && scanner.getScanType() == 1) {
            ScanActions.handleTaskRemoved(this);
        }

        DebugLog.log(tag, "onTaskRemoved: stopScan()");
        stopScan();
    }

    /**
     * Detaching the callback stops the engine from calling into this service. Clearing scanner
     * lets a later startScan take a fresh engine reference and a new start time. stopSelf runs
     * whether or not a callback was attached.
     */
    public void stopScan() {
        DebugLog.log(tag, "stopScan: with mScanCallback=" + scanCallback);
        if (scanCallback != null) {
            scanner.removeCallback(scanCallback);
            scanCallback = null;
            scanner = null;
        }
        stopSelf();
    }

    public int getAction() {
        return action;
    }

    public String getPackage() {
        return packageName;
    }

    public int getProgress() {
        return progress;
    }

    public int getScannedCount() {
        return scannedCount;
    }

    public int getToScanCount() {
        return toScanCount;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * onProgress only caches the counts; they reach listeners with the next onThreatFound through
     * broadcastProgress. onScanComplete processes the results and then stops the service.
     */
    private class ScanCallback implements ScanListener {
        int toScanCount = 0;
        int scannedCount = 0;

        @Override
        public void onProgress(int scanned, int toScan) {
            scannedCount = scanned;
            toScanCount = toScan;
        }

        @Override
        public void onScanComplete(ArrayList<ScanResult> results) {
            handleScanResults(results);
            stopScan();
        }

        @Override
        public void onThreatFound(int action, String pkg, int progress) {
            broadcastProgress(action, pkg, progress, scannedCount, toScanCount);
        }
    }

    /**
     * Returned from onBind so clients in the same process can call the service's getters and
     * stopScan directly.
     */
    private final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ScanBackgroundService getService() {
            return ScanBackgroundService.this;
        }
    }

    public interface ScanMarker {}
}
