/*
 * Keeps scan status flags, timestamps and counters in the LANTAVIA_SETTINGS preferences file,
 * and migrates them once from the older LANTAVIA_COMMON_SHARED_PREFS file. Getters and setters
 * are synchronized on the instance, and each setter writes with apply. migrateOldPrefs copies old
 * values into their new keys, sets oldPrefsUpdated so that it never repeats, reports through
 * CommonUtils and then deletes the old file. ServiceLocator.getPreferences calls it whenever
 * CommonUtils is available.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

public final class ScanPrefs {

    /**
     * The older preferences file, which only migrateOldPrefs reads.
     */
    private final SharedPreferences commonPrefs;
    private final String firstScanComplete;
    private final String lastOnDemandScanTimestamp;
    private final String lastScanTimestamp;
    private final SharedPreferences settings;
    private final String malwareListEmpty;
    private final String oneScanComplete;
    private final String onInstallSuccess;
    private final String onMountSuccess;
    private final String currentScanFinished;
    /**
     * Old key names in commonPrefs. The two scan totals keep the same key names in both files,
     * while the other old keys map to the uppercase keys set in the constructor.
     */
    private final String prefCurrentScanFinished = "prefCurrentScanFinished";
    private final String prefLastScanTimestamp = "prefLastScanTimestamp";
    private final String prefOneScanComplete = "prefOneScanComplete";
    private final String prefOnMountSuccess = "prefOnMountSuccess";
    private final String prefFirstScanComplete = "prefFirstScanComplete";
    private final String prefMalwareListEmpty = "prefMalwareListEmpty";
    private final String prefOnInstallSuccess = "prefOnInstallSuccess";
    /**
     * Flag stored in settings that marks the migration as done.
     */
    private final String oldPrefsUpdated = "oldPrefsUpdated";
    private final String prefScansTotal = "prefScansTotal";
    private final String prefSeenScansTotal = "prefSeenScansTotal";

    public ScanPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.settings = context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);
        this.commonPrefs = context.getSharedPreferences("LANTAVIA_COMMON_SHARED_PREFS", Context.MODE_PRIVATE);

        this.currentScanFinished = "CURRENT_SCAN_FINISHED";
        this.lastScanTimestamp = "MALWARE_LAST_SCAN_TIMESTAMP";
        this.oneScanComplete = "ONE_SCAN_COMPLETE";
        this.lastOnDemandScanTimestamp = "LAST_SUCCESSFUL_ON_DEMAND_SCAN_TIMESTAMP";
        this.onMountSuccess = "ON_MOUNT_SUCCESS";
        this.firstScanComplete = "PREF_FIRST_SCAN_COMPLETE";
        this.malwareListEmpty = "MALWARE_LIST_EMPTY";
        this.onInstallSuccess = "ON_INSTALL_SUCCESS";
    }

    private synchronized boolean isOldPrefsUpdated() {
        return this.settings.getBoolean(this.oldPrefsUpdated, false);
    }

    private synchronized void markOldPrefsUpdated() {
        this.settings.edit().putBoolean(this.oldPrefsUpdated, true).apply();
    }

    /**
     * The read and the write both happen under the instance lock, so two concurrent calls each add
     * their delta; e.g. with a total of 5, addSeenScans(3) stores 8.
     */
    public synchronized void addSeenScans(long delta) {
        this.settings.edit().putLong(this.prefSeenScansTotal, getSeenScansTotal() + delta).apply();
    }

    public synchronized boolean isFirstScanComplete() {
        return this.settings.getBoolean(this.firstScanComplete, false);
    }

    public synchronized boolean isOneScanComplete() {
        return this.settings.getBoolean(this.oneScanComplete, false);
    }

    public synchronized long getLastScanTimestamp() {
        return this.settings.getLong(this.lastScanTimestamp, 0);
    }

    public synchronized long getLastOnDemandScanTimestamp() {
        return this.settings.getLong(this.lastOnDemandScanTimestamp, 0);
    }

    /**
     * Unlike the other flags, this one and the install and mount flags default to true when the
     * key has never been written.
     */
    public synchronized boolean isMalwareListEmpty() {
        return this.settings.getBoolean(this.malwareListEmpty, true);
    }

    public synchronized boolean isOnInstallSuccess() {
        return this.settings.getBoolean(this.onInstallSuccess, true);
    }

    public synchronized boolean isOnMountSuccess() {
        return this.settings.getBoolean(this.onMountSuccess, true);
    }

    public synchronized long getScansTotal() {
        return this.settings.getLong(this.prefScansTotal, 0);
    }

    public synchronized long getSeenScansTotal() {
        return this.settings.getLong(this.prefSeenScansTotal, 0);
    }

    /**
     * Counting starts from 0 when the key is absent, so the first call stores 1.
     */
    public synchronized void incrementScansTotal() {
        this.settings.edit().putLong(this.prefScansTotal, getScansTotal() + 1).apply();
    }

    public synchronized void setCurrentScanFinished(boolean finished) {
        this.settings.edit().putBoolean(this.currentScanFinished, finished).apply();
    }

    public synchronized void setFirstScanComplete(boolean complete) {
        this.settings.edit().putBoolean(this.firstScanComplete, complete).apply();
    }

    public synchronized void setOneScanComplete(boolean complete) {
        this.settings.edit().putBoolean(this.oneScanComplete, complete).apply();
    }

    public synchronized void setLastScanTimestamp(long scanTimestamp) {
        this.settings.edit().putLong(this.lastScanTimestamp, scanTimestamp).apply();
    }

    public synchronized void setLastOnDemandScanTimestamp(long scanTimestamp) {
        this.settings.edit().putLong(this.lastOnDemandScanTimestamp, scanTimestamp).apply();
    }

    public synchronized void setMalwareListEmpty(boolean listEmpty) {
        this.settings.edit().putBoolean(this.malwareListEmpty, listEmpty).apply();
    }

    public synchronized void setOnInstallSuccess(boolean enabled) {
        this.settings.edit().putBoolean(this.onInstallSuccess, enabled).apply();
    }

    public synchronized void setOnMountSuccess(boolean enabled) {
        this.settings.edit().putBoolean(this.onMountSuccess, enabled).apply();
    }

    /**
     * This method is not synchronized itself; its helpers take the instance lock one at a time.
     * Once oldPrefsUpdated is set, it returns at once, so later calls do nothing.
     */
    public final void migrateOldPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (isOldPrefsUpdated()) {
            return;
        }

        // Each value is copied only when the old key exists, so an absent old value never
        // overwrites the new file with a default.
        if (this.commonPrefs.contains(this.prefLastScanTimestamp)) {
            long timestamp = this.commonPrefs.getLong(this.prefLastScanTimestamp, 0);
            this.settings.edit().putLong(this.lastScanTimestamp, timestamp).apply();
        }

        if (this.commonPrefs.contains(this.prefScansTotal)) {
            long scansTotal = this.commonPrefs.getLong(this.prefScansTotal, 0);
            this.settings.edit().putLong(this.prefScansTotal, scansTotal).apply();
        }

        if (this.commonPrefs.contains(this.prefSeenScansTotal)) {
            long seenScansTotal = this.commonPrefs.getLong(this.prefSeenScansTotal, 0);
            this.settings.edit().putLong(this.prefSeenScansTotal, seenScansTotal).apply();
        }

        // The two lists pair by position: prefCurrentScanFinished goes to CURRENT_SCAN_FINISHED,
        // prefOnMountSuccess goes to ON_MOUNT_SUCCESS, and so on. Reordering one list without the
        // other would copy values to the wrong keys.
        List<String> oldPrefNames = CollectionsKt.listOf(new String[]{
                this.prefCurrentScanFinished,
                this.prefOneScanComplete,
                this.prefOnMountSuccess,
                this.prefFirstScanComplete,
                this.prefMalwareListEmpty,
                this.prefOnInstallSuccess
        });
        List<String> newPrefNames = CollectionsKt.listOf(new String[]{
                this.currentScanFinished,
                this.oneScanComplete,
                this.onMountSuccess,
                this.firstScanComplete,
                this.malwareListEmpty,
                this.onInstallSuccess
        });

        // Walk both lists in step, copying each old boolean preference to its new key.
        Iterator<String> oldIterator = oldPrefNames.iterator();
        Iterator<String> newIterator = newPrefNames.iterator();
        ArrayList<Unit> results = new ArrayList<>(Math.min(CollectionsKt.collectionSizeOrDefault(oldPrefNames, 10), CollectionsKt.collectionSizeOrDefault(newPrefNames, 10)));
        while (oldIterator.hasNext() && newIterator.hasNext()) {
            String oldName = oldIterator.next();
            String newName = newIterator.next();

            if (this.commonPrefs.contains(oldName)) {
                boolean value = this.commonPrefs.getBoolean(oldName, false);
                this.settings.edit().putBoolean(newName, value).apply();
            }
            results.add(Unit.INSTANCE);
        }

        // The flag is set before the old file is removed, and the analytics report goes out once
        // per migration.
        markOldPrefsUpdated();
        ServiceLocator.getCommonUtils().reportSharedPrefsUpdated();

        // On API 24 and later the platform deletes the whole preferences file. Below that, the
        // cached instance is cleared and the XML file under the app's shared_prefs directory is
        // removed by hand.
        if (Build.VERSION.SDK_INT >= 24) {
            context.deleteSharedPreferences("LANTAVIA_COMMON_SHARED_PREFS");
        } else {
            this.commonPrefs.edit().clear().apply();

            File dataDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            File sharedPrefsFile = new File(dataDir, "LANTAVIA_COMMON_SHARED_PREFS.xml");
            sharedPrefsFile.delete();
        }
    }
}
