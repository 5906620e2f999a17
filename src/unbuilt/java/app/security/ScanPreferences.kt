/*
 * Keeps scan flags, the last-scan timestamp and scan counters in a private SharedPreferences file.
 * Every getter and setter is synchronized on the instance, so read-modify-write counters do not
 * lose updates between threads that share one object. migrateLegacyPrefs copies values once from
 * an older common file, where some keys have different names, into the current file. It then sets
 * a flag so later calls return early, resets the ScanStateTracker instance and deletes the old
 * file. All writes use apply, so they change memory at once and reach disk asynchronously.
 */
package app.security

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File

class ScanPreferences(context: Context) {
    /**
     * Mode 0 is MODE_PRIVATE; this file holds every current key and the migration flag.
     */
    private val settings: SharedPreferences = context.getSharedPreferences("LANTAVIA_SETTINGS", 0)
    /**
     * Read only by migrateLegacyPrefs, which deletes this file afterwards.
     */
    private val commonSettings: SharedPreferences = context.getSharedPreferences("LANTAVIA_COMMON_SHARED_PREFS", 0)

    private val currentScanFinishedKey = "CURRENT_SCAN_FINISHED"
    private val malwareLastScanTimestampKey = "MALWARE_LAST_SCAN_TIMESTAMP"
    private val oneScanCompleteKey = "ONE_SCAN_COMPLETE"
    private val onMountSuccessKey = "ON_MOUNT_SUCCESS"
    private val firstScanCompleteKey = "PREF_FIRST_SCAN_COMPLETE"
    private val malwareListEmptyKey = "MALWARE_LIST_EMPTY"
    private val onInstallSuccessKey = "ON_INSTALL_SUCCESS"

    /**
     * Old key names in the common file; migration pairs each one with the current key of the same
     * meaning above.
     */
    private val legacyCurrentScanFinishedKey = "prefCurrentScanFinished"
    private val legacyLastScanTimestampKey = "prefLastScanTimestamp"
    private val legacyOneScanCompleteKey = "prefOneScanComplete"
    private val legacyOnMountSuccessKey = "prefOnMountSuccess"
    private val legacyFirstScanCompleteKey = "prefFirstScanComplete"
    private val legacyMalwareListEmptyKey = "prefMalwareListEmpty"
    private val legacyOnInstallSuccessKey = "prefOnInstallSuccess"

    private val oldPrefsUpdatedKey = "oldPrefsUpdated"
    /**
     * The counter keys keep the same name in both files; only the file they live in differs.
     */
    private val scansTotalKey = "prefScansTotal"
    private val seenScansTotalKey = "prefSeenScansTotal"

    @get:Synchronized
    private val isOldPrefsUpdated: Boolean
        get() = settings.getBoolean(oldPrefsUpdatedKey, false)

    @Synchronized
    private fun setOldPrefsUpdated() {
        settings.edit().putBoolean(oldPrefsUpdatedKey, true).apply()
    }

    @Synchronized
    fun addSeenScans(newSeenScans: Long) {
        // Adds to the stored total, for example 5 plus 3 writes 8; the seenScansTotal getter takes
        // the same lock again, which JVM monitors allow because they are reentrant.
        settings.edit().putLong(seenScansTotalKey, seenScansTotal + newSeenScans).apply()
    }

    @get:Synchronized
    val isFirstScanComplete: Boolean
        get() = settings.getBoolean(firstScanCompleteKey, false)

    @get:Synchronized
    val isOneScanComplete: Boolean
        get() = settings.getBoolean(oneScanCompleteKey, false)

    @get:Synchronized
    val malwareLastScanTimestamp: Long
        get() = settings.getLong(malwareLastScanTimestampKey, 0L)

    /**
     * These three flags read true when never set, while the scan-complete flags default to false.
     */
    @get:Synchronized
    val isMalwareListEmpty: Boolean
        get() = settings.getBoolean(malwareListEmptyKey, true)

    @get:Synchronized
    val isOnInstallSuccess: Boolean
        get() = settings.getBoolean(onInstallSuccessKey, true)

    @get:Synchronized
    val isOnMountSuccess: Boolean
        get() = settings.getBoolean(onMountSuccessKey, true)

    @get:Synchronized
    val scansTotal: Long
        get() = settings.getLong(scansTotalKey, 0L)

    @get:Synchronized
    val seenScansTotal: Long
        get() = settings.getLong(seenScansTotalKey, 0L)

    @Synchronized
    fun incrementScansTotal() {
        // The read and the write happen under one lock, so two callers on this instance cannot
        // both write the same next value: starting from 0, two calls leave 2.
        settings.edit().putLong(scansTotalKey, scansTotal + 1L).apply()
    }

    @Synchronized
    fun setCurrentScanFinished(bStatus: Boolean) {
        settings.edit().putBoolean(currentScanFinishedKey, bStatus).apply()
    }

    @Synchronized
    fun setFirstScanComplete(bStatus: Boolean) {
        settings.edit().putBoolean(firstScanCompleteKey, bStatus).apply()
    }

    @Synchronized
    fun setOneScanComplete(bStatus: Boolean) {
        settings.edit().putBoolean(oneScanCompleteKey, bStatus).apply()
    }

    @Synchronized
    fun setMalwareLastScanTimestamp(timeStamp: Long) {
        settings.edit().putLong(malwareLastScanTimestampKey, timeStamp).apply()
    }

    @Synchronized
    fun setMalwareListEmpty(bStatus: Boolean) {
        settings.edit().putBoolean(malwareListEmptyKey, bStatus).apply()
    }

    @Synchronized
    fun setOnInstallSuccess(isSuccess: Boolean) {
        settings.edit().putBoolean(onInstallSuccessKey, isSuccess).apply()
    }

    @Synchronized
    fun setOnMountSuccess(isSuccess: Boolean) {
        settings.edit().putBoolean(onMountSuccessKey, isSuccess).apply()
    }

    /**
     * Copies scan state from the old common preferences file once, then deletes that file.
     */
    fun migrateLegacyPrefs(context: Context) {
        // Once the flag is set, repeated calls do nothing, so the copy runs at most once per
        // settings file.
        if (isOldPrefsUpdated) {
            return
        }

        // Each value is copied only if the old file has it, so a missing old key leaves the
        // current value, or its default, untouched.
        if (commonSettings.contains(legacyLastScanTimestampKey)) {
            val lastScan = commonSettings.getLong(legacyLastScanTimestampKey, 0L)
            settings.edit().putLong(malwareLastScanTimestampKey, lastScan).apply()
        }

        // The old counter replaces any current total rather than being added to it.
        if (commonSettings.contains(scansTotalKey)) {
            val scansTotal = commonSettings.getLong(scansTotalKey, 0L)
            settings.edit().putLong(scansTotalKey, scansTotal).apply()
        }

        if (commonSettings.contains(seenScansTotalKey)) {
            val seenScansTotal = commonSettings.getLong(seenScansTotalKey, 0L)
            settings.edit().putLong(seenScansTotalKey, seenScansTotal).apply()
        }

        val legacyKeys = listOf(
            legacyCurrentScanFinishedKey,
            legacyOneScanCompleteKey,
            legacyOnMountSuccessKey,
            legacyFirstScanCompleteKey,
            legacyMalwareListEmptyKey,
            legacyOnInstallSuccessKey,
        )
        // Kept in the same order as legacyKeys, because zip pairs the lists by position;
        // reordering one list alone would store values under the wrong keys.
        val currentKeys = listOf(
            currentScanFinishedKey,
            oneScanCompleteKey,
            onMountSuccessKey,
            firstScanCompleteKey,
            malwareListEmptyKey,
            onInstallSuccessKey,
        )

        legacyKeys.zip(currentKeys).forEach { (legacyKey, currentKey) ->
            if (commonSettings.contains(legacyKey)) {
                // The false default is never used, since contains was checked first.
                val value = commonSettings.getBoolean(legacyKey, false)
                settings.edit().putBoolean(currentKey, value).apply()
            }
        }

        // The flag is set after all copies are queued and before the old file is removed.
        setOldPrefsUpdated()

        ScanStateTracker.getInstance().reset()

        // From API 24 a preferences file can be deleted directly; older versions empty it in
        // memory, then remove its XML file under the app's shared_prefs directory.
        if (Build.VERSION.SDK_INT >= 24) {
            context.deleteSharedPreferences("LANTAVIA_COMMON_SHARED_PREFS")
        } else {
            // Clearing first empties the cached in-memory copy, because deleting only the file
            // would leave its values readable in this process.
            commonSettings.edit().clear().apply()
            val sharedPrefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            File(sharedPrefsDir, "LANTAVIA_COMMON_SHARED_PREFS.xml").delete()
        }
    }
}
