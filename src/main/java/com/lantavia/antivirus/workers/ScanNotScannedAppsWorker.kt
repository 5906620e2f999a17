/*
 * Runs a deferred malware scan as a coroutine worker. doWork reads the on_install and on_mount
 * flags and starts a scan through Scanner when the EULA is accepted and at least one flag is
 * false. It then waits on a CountDownLatch on an IO thread. The inner ScanCallback receives the
 * finished results, stores detected entries in MalwareListDb, updates scan preferences and status,
 * and reports infections. It then counts the latch down so doWork can go on to cleanup and return.
 * The scanner, callback and latch are fields shared by doWork, startScan, cleanup and the
 * callback, so doWork must create the latch before any scan starts.
 */
package com.lantavia.antivirus.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils
import com.bd.android.shared.notifications.NotificationsUtils
import com.lantavia.antivirus.AppPreferences
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.BDApplication
import com.lantavia.scanner.IResponseScan
import com.lantavia.scanner.ResultInfo
import com.lantavia.scanner.Scanner
import app.core.ScanPrefs
import app.core.PackageUtilsKt
import app.core.ServiceLocator
import app.scan.db.MalwareEntry
import app.scan.db.MalwareListDb
import app.scan.db.PendingAppsDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.CancellationException
import app.startup.ScanActions
import app.scanner.ThreatUtils
import time.Clock
import java.util.concurrent.CountDownLatch

class ScanNotScannedAppsWorker(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    private val TAG: String = ScanNotScannedAppsWorker::class.java.simpleName

    /**
     * Scanner driving the current run, kept so that startScan and cleanup can stop a scan started
     * with the current callback.
     */
    private var scanner: Scanner? = null

    private var scanCallback: ScanCallback? = null

    private var infectionRepository: MalwareListDb? = null

    private var featureSettings: AppPreferences? = null

    private var alertStore: ScanPrefs? = null

    /**
     * Created fresh with a count of 1 at the start of each doWork, and counted down only by
     * ResponseScanFinished.
     */
    private var scanLatch: CountDownLatch? = null

    /**
     * Clears the app-wide mount-scan flag and stops the scan registered with the current callback.
     * It then drops the callback, so a second call only resets the flag.
     */
    private fun cleanup() {
        BDApplication.instance.isScanOnMountInProgress = false
        if (scanner != null && scanCallback != null) {
            scanner!!.StopScan(scanCallback)
            scanCallback = null
        }
    }

    private fun startScan(
        onInstall: Boolean,
        onMount: Boolean,
    ): Boolean {
        BDApplication.instance.resetScanOnInstallDone()
        val scanner = Scanner.getInstance()
        // If the singleton differs from the instance cached earlier, the scan tied to the old
        // instance and callback is stopped first.
        if (scanner !== this.scanner && this.scanner != null) {
            this.scanner!!.StopScan(scanCallback)
            scanCallback = null
        }
        this.scanner = scanner

        val pendingApps = PendingAppsDb.getInstance()
        scanCallback = ScanCallback()
        // Without internet no scan starts and the mount-scan flag is not set.
        if (BDUtils.isInternetOn(applicationContext)) {
            var mountedStorage: Collection<String>? = null
            if (!onMount) {
                // mounted storage paths are scanned together with the pending apps
                mountedStorage = Scanner.getAllMountedPaths()
            }
            BDApplication.instance.isScanOnMountInProgress = true
            // When onInstall is false, the pending apps are scanned, plus the mounted paths if
            // onMount is also false. When onInstall is true, onMount must be false to get here,
            // and storage is scanned instead. For example, on_install=false with on_mount=true
            // scans only the pending apps.
            if (!onInstall) {
                val pendingApps1 = pendingApps.allPendingApps
                if (!onMount && mountedStorage != null) {
                    pendingApps1.addAll(mountedStorage)
                }
                this.scanner?.ScanPackages(pendingApps1, scanCallback)
            } else {
                this.scanner?.ScanStorage(scanCallback)
            }
            return true
        }
        return false
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(TAG, "doWork started")
        scanLatch = CountDownLatch(1)
        // Both flags default to true when absent, and that pair makes doWork return failure
        // without scanning.
        val onInstall = inputData.getBoolean("on_install", true)
        val onMount = inputData.getBoolean("on_mount", true)
        // Dependencies are looked up only when a scan may run. Otherwise featureSettings stays
        // null and the EULA check below takes the failure branch.
        if (!onInstall || !onMount) {
            scanner = Scanner.getInstance()
            infectionRepository = MalwareListDb.getInstance(context)
            featureSettings = AppServices.getPreferences()
            alertStore = ServiceLocator.getPreferences(context)
        }
        var result = Result.success()
        var scanStarted = false
        // The check needs exactly true, so null settings count as not accepted.
        if (featureSettings?.isEulaAccepted == true) {
            if (onInstall && onMount) {
                result = Result.failure()
            } else {
                scanStarted = startScan(onInstall, onMount)
            }
        } else {
            result = Result.failure()
        }
        // no scan was started, so nothing would ever release the latch
        if (!scanStarted) {
            return result
        }
        try {
            // The blocking await runs on an IO thread while the coroutine suspends until the
            // callback counts the latch down.
            runInterruptible(Dispatchers.IO) {
                scanLatch?.await()
            }
        } catch (e: InterruptedException) {
            cleanup()
            return result
        } catch (e: CancellationException) {
            cleanup()
            throw e
        }
        cleanup()

        return result
    }

    /**
     * WorkManager calls this when the work runs in the foreground. It uses the shared default
     * notification with id 9999.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(
            9999,
            NotificationsUtils.getDefaultForegroundNotification(context),
        )
    }

    /**
     * Inner class which handles the responses of the scan started by this worker.
     */
    private inner class ScanCallback constructor() : IResponseScan {
        override fun ResponseScanFinished(result: ArrayList<ResultInfo>?) {
            // Results are processed only when the list is empty or its first entry is not an error
            // code according to PackageUtilsKt.isErrorCode. Either way the latch is released.
            if (result != null && (result.isEmpty() || !PackageUtilsKt.isErrorCode(result[0].result))) {
                val fullList = ArrayList<MalwareEntry>()
                var needsStatsUpdate = false

                /*
                 *  Add first the infected package paths (if any).
                 */
                for (resultInfo in result) {
                    when (resultInfo.result) {
                        // Codes 1, 2, 4 and 8 each produce a MalwareEntry, code 0 only flags a
                        // stats update, and any other code is ignored.
                        1, 2, 4, 8 -> {
                            val mitem = MalwareEntry()
                            mitem.threatName = resultInfo.sThreatName
                            // A slash means sPackage is stored as a file path with isFile 1.
                            // Otherwise it is stored as a package name with isFile 0.
                            if (resultInfo.sPackage.contains("/")) {
                                mitem.isFile = 1
                                mitem.filePath = resultInfo.sPackage
                            } else {
                                mitem.isFile = 0
                                mitem.packageName = resultInfo.sPackage
                            }
                            mitem.statusCode = resultInfo.result
                            mitem.quarantined = resultInfo.quarantine
                            fullList.add(mitem)
                            needsStatsUpdate = true
                        }
                        0 -> {
                            needsStatsUpdate = true
                        }
                        else -> {}
                    }
                }

                // update the statistics based on scan results
                if (needsStatsUpdate) {
                    // Any code 0 or detected entry leads here. Even a scan whose results are all 0
                    // calls setInfected(true), marks both on-install and on-mount success and
                    // stores Clock.now(), and only then refreshes the db helper.
                    ThreatUtils.setRealtimeProtection(context, true)
                    alertStore?.setOnInstallSuccess(true)
                    alertStore?.setOnMountSuccess(true)
                    alertStore?.setLastScanTimestamp(Clock.now())
                    val applicationContext = applicationContext
                    ServiceLocator.getDbHelper(applicationContext).increment(applicationContext)
                }

                // handle infected packages
                if (fullList.isNotEmpty()) {
                    // insert them in the db
                    infectionRepository?.insertMalwareList(fullList)

                    // notify user if there is an infection
                    val infectionList = ThreatUtils.computeDetectionFlags(fullList)
                    // Entries are inserted before the notification is raised, and the notification
                    // gives "new_infection_after_no_internet" as its source.
                    ScanActions.notifyNewInfection(
                        context,
                        infectionList,
                        "new_infection_after_no_internet",
                    )
                }
            }
            // done!
            scanLatch?.countDown()
        }

        /**
         * Progress updates are ignored, because only the final result drives this worker.
         */
        override fun ResponseScanInProgress(
            index: Int,
            path: String?,
            result: Int,
        ) {
        }
    }
}
