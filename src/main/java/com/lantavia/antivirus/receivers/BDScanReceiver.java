/*
 * Receives scanner broadcasts for on-install and on-mount scans, package removals and connectivity
 * changes, and turns each into database updates, notifications, preference flags and analytics
 * events. onReceive tests the action against each handled string in turn. Each test sits in its
 * own try block whose catch logs, reports to the crash reporter and resets the running flags for
 * that case. On-mount state is split in two. The static mountScanRunning flag and
 * lastMountScanTime tie a progress broadcast to the result that follows it, while the per-instance
 * counters build up over result batches until a broadcast with a positive DURATION reports and
 * clears them.
 */
package com.lantavia.antivirus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import app.core.PackageUtilsKt;
import app.core.ServiceLocator;
import app.scan.db.MalwareEntry;
import app.scan.db.MalwareListDb;
import app.scan.db.PendingAppsDb;
import app.startup.ScanActions;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.BDApplication;
import com.lantavia.antivirus.ec.EventTracker;
import com.lantavia.scanner.ResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import time.Clock;

import app.scanner.AppManager;
import app.scanner.ThreatUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class BDScanReceiver extends BroadcastReceiver {
    /**
     * Set by the first progress broadcast of an on-mount scan and cleared when a result or failure
     * arrives; static, so every instance of this receiver shares it.
     */
    private static boolean mountScanRunning = false;
    /**
     * Time the 'in progress' mount state (1) was last published; starts at 0, so the first
     * hasMinuteElapsed check always passes.
     */
    private static long lastMountScanTime = 0;
    /**
     * The single object that registerReceivers attaches; because it lives as long as the class,
     * its instance counters persist between the broadcasts it receives.
     */
    private static BroadcastReceiver instance = new BDScanReceiver();
    /**
     * Counters for the current on-mount scan; they grow with each result batch and are cleared
     * only after a final batch with a positive DURATION, or after a failing batch that carries
     * DURATION.
     */
    private int infectedCount = 0;
    private int scannedCount = 0;
    private Map<String, Integer> threatCounts = new HashMap<>();

    /**
     * Tallies threats by normalized name, so names that normalize to the same string share one
     * count; two hits on one name leave an entry of 2.
     */
    private void countThreat(String name) {
        Integer count;
        String name2 = ThreatUtils.classifyThreat(name);
        if (this.threatCounts.containsKey(name2)) {
            count = Integer.valueOf(1 + this.threatCounts.get(name2).intValue());
        } else {
            count = 1;
        }
        this.threatCounts.put(name2, count);
    }

    /**
     * True when at least 60000 ms have passed since lastMountScanTime; this limits mount-state
     * updates to one per minute.
     */
    private boolean hasMinuteElapsed() {
        return Clock.currentTimeMillis() - lastMountScanTime >= TimeUnit.MINUTES.toMillis(1L);
    }

    /**
     * Registers the shared instance for connectivity changes, on-mount results (so that its
     * counters span every batch of a scan) and package removals. The removal filter needs the
     * "package" data scheme because those broadcasts carry a package: data URI, and a filter with
     * no scheme does not match intents that have data.
     */
    public static void registerReceivers(Context context) {
        IntentFilter filt = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filt.addAction("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT");
        ContextCompat.registerReceiver(context, instance, filt, 4);
        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_REMOVED");
        filter.addDataScheme("package");
        ContextCompat.registerReceiver(context, instance, filter, 4);
    }

    /**
     * Sends the accumulated scanned, infected and per-threat counts together with the scan
     * duration, tagged as an on_mount on-demand scan.
     */
    private void reportMountScan(long duration) {
        EventTracker.getInstance().trackOnDemandScanRan("on_mount", String.valueOf(duration), String.valueOf(this.scannedCount), String.valueOf(this.infectedCount), this.threatCounts);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        MalwareEntry infection;
        if (intent == null || context == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Each action is handled in its own try block, so an exception in one case is reported and
        // that case's flags are reset without touching the others.
        try {
            if (action.equals("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")) {
                // Only the first entry of the install-scan result list is used.
                ArrayList<ResultInfo> infections = (ArrayList) intent.getSerializableExtra("RESULT_LIST");
                Long duration = Long.valueOf(intent.getLongExtra("DURATION", -1L));
                if (infections != null && !infections.isEmpty()) {
                    ResultInfo rinfo = infections.get(0);
                    if (rinfo == null || rinfo.sPackage == null) {
                        // A missing result or package jumps to the catch below, which clears the
                        // install-scan flag and tracks error -1000.
                        throw new Exception("rinfo is null");
                    }
                    // Quarantined results keep the raw package value; others go through
                    // AppManager.getAppPrettyName, falling back to the raw value when it returns null.
                    String resolvedPackage = rinfo.quarantine ? rinfo.sPackage : AppManager.getInstance().getAppPrettyName(rinfo.sPackage);
                    if (resolvedPackage == null) {
                        resolvedPackage = rinfo.sPackage;
                    }
                    String packageForErrorMessage = resolvedPackage;
                    switch (rinfo.result) {
                        // -301 only shows a toast built from the package, with nothing tracked or
                        // stored; the last toast argument is true only below API 30.
                        case -301:
                            SharedUtils.makeToast(context, ScanActions.getInstallScanMessage(context, packageForErrorMessage), true, Build.VERSION.SDK_INT < 30);
                            break;
                        // 0 is tracked as a "clean" scan, and the DB cache is refreshed
                        // afterwards.
                        case 0:
                            ScanActions.notifyInstallScanResult(context, null, packageForErrorMessage, rinfo.result, rinfo.sThreatName);
                            EventTracker.getInstance().trackScanStatus("clean", duration.toString());
                            ServiceLocator.getDbHelper(context).increment(context);
                            break;
                        // These codes count as threats: the user is notified, the entry is stored
                        // when a threat name exists, the stored malware count rises by one, and
                        // the status is tracked under the normalized threat name.
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                            if (rinfo.sPackage != null) {
                                ScanActions.notifyInstallScanThreat(context, rinfo.sPackage, packageForErrorMessage, rinfo.result, rinfo.sThreatName, rinfo.quarantine);
                                if (rinfo.sThreatName != null) {
                                    MalwareListDb.getInstance(context).insertMalware(rinfo.sThreatName, 0, rinfo.sPackage, null, rinfo.result, rinfo.quarantine);
                                }
                            }
                            EventTracker.getInstance().trackScanStatus(ThreatUtils.classifyThreat(rinfo.sThreatName), duration.toString());
                            int nr = AppServices.getPreferences().getMalwareCount();
                            AppServices.getPreferences().setMalwareCount(nr + 1);
                            ServiceLocator.getDbHelper(context).increment(context);
                            break;
                        // Any other code is a scan failure: the running, retry and pending flags
                        // are cleared and the package is added to PendingAppsDb when that database
                        // exists.
                        default:
                            BDUtils.logDebugError("backup", "on install scanner failed.");
                            ServiceLocator.getPreferences(context).setOnInstallSuccess(false);
                            ServiceLocator.getPreferences(context).setOneScanComplete(false);
                            ThreatUtils.setRealtimeProtection(context, false);
                            PendingAppsDb pendingAppsDB = PendingAppsDb.getInstance();
                            if (pendingAppsDB != null) {
                                BDUtils.logDebugDebug("backup", "inserting into DB");
                                pendingAppsDB.addPendingApp(rinfo.sPackage);
                            }
                            EventTracker.getInstance().trackScanError(rinfo.result, duration.toString());
                            break;
                    }
                } else {
                    // A null or empty list still ends the install scan by clearing its running
                    // flag.
                    ServiceLocator.getPreferences(context).setOnInstallSuccess(false);
                }
            }
        } catch (Exception e) {
            BDUtils.logDebugError(null, "Error ON_INSTALL_SCAN_RESULT: BDScanReceiver : " + e.toString());
            BDApplication.crashReporter.report(e);
            ServiceLocator.getPreferences(context).setOnInstallSuccess(false);
            EventTracker.getInstance().trackScanError(-1000, "");
        }
        try {
            if (action.equals("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS")) {
                // Only the first progress broadcast after a result sets the flag; later ones in
                // the same scan change nothing.
                boolean fromOnMount = mountScanRunning;
                if (!fromOnMount) {
                    mountScanRunning = true;
                    // The 'in progress' state (1) is published at most once a minute, and
                    // lastMountScanTime moves only when it is published.
                    if (hasMinuteElapsed()) {
                        ScanActions.updateMountScanState(context, 1);
                        lastMountScanTime = Clock.currentTimeMillis();
                    }
                }
            }
        } catch (Exception e2) {
            BDUtils.logDebugError(null, "Error ON_MOUNT_SCAN_PROGRESS: BDScanReceiver : " + e2.toString());
            BDApplication.crashReporter.report(e2);
            ScanActions.updateMountScanState(context, 3);
            ServiceLocator.getPreferences(context).setOnInstallSuccess(false);
        }
        try {
            if (action.equals("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")) {
                ArrayList<ResultInfo> infections2 = (ArrayList) intent.getSerializableExtra("RESULT_LIST");
                ArrayList<MalwareEntry> mountStorageInfectedFiles = new ArrayList<>();
                if (infections2 != null) {
                    // A list holding a single error-code entry marks a failed scan. The failed
                    // state (3) is shown and the flags are cleared only if a scan was marked
                    // running. The early return then skips the DURATION report; the counters are
                    // dropped when this broadcast carried DURATION.
                    if (infections2.size() == 1 && PackageUtilsKt.isErrorCode(infections2.get(0).result)) {
                        if (mountScanRunning) {
                            ScanActions.updateMountScanState(context, 3);
                            ServiceLocator.getPreferences(context).setOnInstallSuccess(false);
                            ServiceLocator.getPreferences(context).setOnMountSuccess(false);
                        }
                        mountScanRunning = false;
                        if (intent.hasExtra("DURATION")) {
                            this.scannedCount = 0;
                            this.infectedCount = 0;
                            this.threatCounts.clear();
                        }
                        return;
                    }
                    // Every entry counts as scanned, but only the threat codes below become
                    // MalwareEntry file records and threat tallies.
                    this.scannedCount += infections2.size();
                    for (ResultInfo infectedFile : infections2) {
                        switch (infectedFile.result) {
                            case 1:
                            case 2:
                            case 4:
                            case 8:
                                infection = new MalwareEntry();
                                infection.threatName = infectedFile.sThreatName;
                                infection.isFile = 1;
                                infection.filePath = infectedFile.sPackage;
                                infection.statusCode = infectedFile.result;
                                infection.quarantined = infectedFile.quarantine;
                                mountStorageInfectedFiles.add(infection);
                                countThreat(infectedFile.sThreatName);
                                break;
                        }
                    }
                    // Infections found in this batch are inserted together and announced with one
                    // summary notification before infectedCount grows.
                    if (mountStorageInfectedFiles.size() > 0) {
                        MalwareListDb.getInstance(context).insertMalwareList(mountStorageInfectedFiles);
                        ScanActions.notifyNewInfection(context, ThreatUtils.computeDetectionFlags(mountStorageInfectedFiles), "new_infection_after_on_mount");
                        this.infectedCount += mountStorageInfectedFiles.size();
                    }
                    // The mount-scan preference is set to true after each non-error batch, while
                    // the finished state (2) is shown only if a progress broadcast had set the
                    // static flag.
                    ServiceLocator.getPreferences(context).setOnMountSuccess(true);
                    ServiceLocator.getDbHelper(context).increment(context);
                    boolean fromOnMount2 = mountScanRunning;
                    if (fromOnMount2) {
                        ScanActions.updateMountScanState(context, 2);
                    }
                    mountScanRunning = false;
                }
                // A positive DURATION marks the last batch, whose counters are reported and then
                // cleared; batches of 10 and 5 results, the second with DURATION 3000, report a
                // duration of 3000 and 15 scanned.
                long duration2 = intent.getLongExtra("DURATION", -1L);
                if (duration2 > 0) {
                    reportMountScan(duration2);
                    this.scannedCount = 0;
                    this.infectedCount = 0;
                    this.threatCounts.clear();
                }
            }
        } catch (Exception e3) {
            BDUtils.logDebugError(null, "Error ON_MOUNT_SCAN_RESULT: BDScanReceiver : " + e3.toString());
            BDApplication.crashReporter.report(e3);
            // After a failure, the counters are dropped only when this broadcast carried DURATION,
            // meaning it was to be the final batch.
            boolean fromOnMount3 = mountScanRunning;
            if (fromOnMount3) {
                ScanActions.updateMountScanState(context, 3);
            }
            ServiceLocator.getPreferences(context).setOnInstallSuccess(false);
            ServiceLocator.getPreferences(context).setOnMountSuccess(false);
            mountScanRunning = false;
            if (intent.hasExtra("DURATION")) {
                this.scannedCount = 0;
                this.infectedCount = 0;
                this.threatCounts.clear();
            }
        }
        try {
            if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                MalwareListDb malwareDb = MalwareListDb.getInstance(context);
                PendingAppsDb pendingApsDb = PendingAppsDb.getInstance();
                NotificationManagerCompat hashRegistry = NotificationManagerCompat.from(context);
                // A null data URI throws here and is caught below.
                String packageName = intent.getData().toString();
                // For data "package:com.example.app" the index is 0 and the start is 8, leaving
                // "com.example.app"; without the prefix the whole string is used.
                int index = packageName.indexOf("package:");
                if (-1 != index) {
                    // strip the "package:" prefix of the data URI
                    int start = index + new String("package:").length();
                    String packageName2 = packageName.substring(start);
                    malwareDb.deleteMalwarePackage(packageName2);
                    hashRegistry.cancel(BDHashing.hash_String(packageName2));
                    // Pending apps are removed only while realtime protection is off.
                    if (!ServiceLocator.getPreferences(context).isOnInstallSuccess()) {
                        pendingApsDb.deletePendingApp(packageName2);
                    }
                } else {
                    malwareDb.deleteMalwarePackage(packageName);
                    hashRegistry.cancel(BDHashing.hash_String(packageName));
                    if (!ServiceLocator.getPreferences(context).isOnInstallSuccess()) {
                        pendingApsDb.deletePendingApp(packageName);
                    }
                }
            }
        } catch (Exception e4) {
            BDUtils.logDebugError(null, "Error PACKAGE_REMOVED: BDScanReceiver : " + e4.toString());
            BDApplication.crashReporter.report(e4);
        }
        try {
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                Bundle bundle = intent.getExtras();
                boolean networkConnected = true;
                // Reminders are considered only when the broadcast has extras, the app is not idle
                // and setup is not complete.
                if (bundle != null && !AppServices.getPreferences().isAppInBackground() && !ServiceLocator.getPreferences(context).isOneScanComplete()) {
                    boolean realtimeActive = ServiceLocator.getPreferences(context).isOnInstallSuccess();
                    boolean updateAllowed = ServiceLocator.getPreferences(context).isOnMountSuccess();
                    // They are scheduled when realtime protection or updates are off and
                    // noConnectivity is false (a missing extra also reads as false), after
                    // BDUtils.isInternetOn confirms a connection.
                    if ((!realtimeActive || !updateAllowed) && !bundle.getBoolean("noConnectivity")) {
                        if (!BDUtils.isInternetOn(context)) {
                            networkConnected = false;
                        }
                        if (networkConnected) {
                            ScanActions.scheduleConnectivityReminders(context, realtimeActive, updateAllowed);
                        }
                    }
                }
            }
        } catch (Exception e5) {
            BDUtils.logDebugError(null, "Error CONNECTIVITY_CHANGE: BDScanReceiver : " + e5.toString());
            BDApplication.crashReporter.report(e5);
        }
    }
}
