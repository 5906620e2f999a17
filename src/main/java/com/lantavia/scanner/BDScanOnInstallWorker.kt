/*
 * Scans one installed package named by the "packageName" input and reports progress and results
 * through broadcasts limited to this app's package. doWork checks that on-install scanning is
 * enabled, records the start time for the package, hands the scan to the scanner with an
 * InstallScanResponse and returns success without waiting for it to finish. The callback forwards
 * each progress step as a broadcast. When the scan finishes, it broadcasts the result list with
 * the elapsed duration and notifies listeners.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils

class BDScanOnInstallWorker constructor(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    private val tag = BDScanOnInstallWorker::class.java.simpleName
    /**
     * Start times in elapsedRealtime milliseconds, keyed by package name. Access goes through its
     * own lock because both doWork and the scan callbacks touch it.
     */
    private val installedApps = HashMap<String, Long>()

    @Synchronized
    private fun sendBroadcast(progressType: Int, packageName: String?, progress: Int) {
        val intent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS")
        intent.setPackage(context.packageName)
        intent.putExtra("PROGRESS_TYPE", progressType)
        intent.putExtra("PACKAGE_ANALYZED", packageName)
        intent.putExtra("PROGRESS", progress)
        BDUtils.logToFirebase(Scanner.getInstance().crashReporter,"BDScanOnInstallService.${progressType}/${packageName}/${progress}")
        context.sendBroadcast(intent)
    }

    @Synchronized
    private fun sendBroadcast(lastResults: ArrayList<ResultInfo>, isUpdated: Boolean) {
        val intent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
        intent.setPackage(context.packageName)
        synchronized(installedApps) {
            // lastResults must be non-empty, since its first element names the package. For
            // example, a scan started at 1000 ms that finishes at 3500 ms gives a DURATION of
            // 2500. The entry is removed so the duration is sent once, and DURATION is left out if
            // no start time was recorded.
            if (installedApps.containsKey(lastResults[0].sPackage)) {
                installedApps.remove(lastResults[0].sPackage)?.let {
                    intent.putExtra("DURATION", SystemClock.elapsedRealtime() - it)
                }
            }
        }
        intent.putExtra("RESULT_LIST", lastResults)
        intent.putExtra(Intent.EXTRA_REPLACING, isUpdated)
        BDUtils.logToFirebase(Scanner.getInstance().crashReporter,"BDScanOnInstallService.listSize=${lastResults.size}/${isUpdated}")
        context.sendBroadcast(intent)
    }

    private inner class InstallScanResponse(private val isUpdated: Boolean) : IResponseScan {
        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
            sendBroadcast(resultScan, isUpdated)
            BackgroundScans.notifyListeners(resultScan)
        }

        override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
            sendBroadcast(actionType, packageAnalyzed, progress)
        }
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(tag, "doWork started")
        val packageName = inputData.getString("packageName") ?: return Result.failure()
        Scanner.initialize(context)
        val instance = Scanner.getInstance()
        return if (instance.GetOnInstallScanStatus()) {
            synchronized(installedApps) {
                installedApps[packageName] = SystemClock.elapsedRealtime()
            }
            // The Intent.EXTRA_REPLACING input, false when missing, travels with the callback. The
            // result broadcast echoes it, so receivers can tell an update from a fresh install.
            instance.ScanInstalledPackage(packageName, InstallScanResponse(inputData.getBoolean(Intent.EXTRA_REPLACING, false)))
            Result.success()
        } else Result.failure()
    }

     override suspend fun getForegroundInfo(): ForegroundInfo {
        val builder = Utils.getPermanentNotificationBuilder(context)
        return ForegroundInfo(9999, builder.build())
    }
}
