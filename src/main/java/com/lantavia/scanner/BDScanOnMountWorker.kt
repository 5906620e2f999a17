/*
 * Runs a one-time storage scan as a WorkManager job and forwards its progress and results as
 * broadcasts limited to this app's package. doWork initializes Scanner and starts ScanStorage with
 * an inner handler, but only when on-mount scanning is enabled. It then waits on a one-count latch
 * until the handler's finish callback releases it. The handler turns progress callbacks into
 * progress broadcasts and the final list into sliced result broadcasts, then notifies
 * BackgroundScans listeners. The companion schedules the worker with a delay that depends on time
 * since boot, and adds no request while a tagged worker is pending or running.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils
import com.bd.android.shared.getSafeWMInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import time.Clock

class BDScanOnMountWorker(
    private val context: Context, workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private var scanner: Scanner? = null
    /**
     * Holds elapsedRealtime at scan start; the result broadcast subtracts it to report DURATION in
     * milliseconds.
     */
    private var startTime: Long = 0

    /**
     * Created with a count of one in doWork; only ResponseScanFinished counts it down.
     */
    private var countDownLatch: CountDownLatch? = null
    /**
     * Non-null only between starting the scan and cleanup; doWork uses it to decide whether to
     * wait at all.
     */
    private var scanResponse: IResponseScan? = null

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(
            9999, Utils.getPermanentNotificationBuilder(context).build()
        )
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(TAG, "doWork started")

        Scanner.initialize(context)
        this.scanner = Scanner.getInstance()
        this.countDownLatch = CountDownLatch(1)

        // Stays failure unless a scan is actually started, so a disabled on-mount scan reports
        // failure.
        var scanStarted: Result = Result.failure()
        this.scanner?.let {
            if (it.GetOnMountScanStatus()) {
                this.startTime = SystemClock.elapsedRealtime()
                this.scanResponse = ScanResponseHandler()
                it.ScanStorage(this.scanResponse)
                scanStarted = Result.success()
            }
        }

        // no scan was started, so nothing would ever release the latch
        if (this.scanResponse == null) {
            return scanStarted
        }

        try {
            // The await has no timeout, so doWork returns only after the finish callback or an
            // interruption.
            withContext(Dispatchers.IO) {
                countDownLatch?.await()
            }
        } catch (e: InterruptedException) {
            // An interrupted wait still stops the scan and returns the same result as a normal
            // finish.
            cleanup()
            return scanStarted
        }

        cleanup()
        return scanStarted
    }

    private fun cleanup() {
        // StopScan receives the same handler object that was passed to ScanStorage.
        if (this.scanner != null && this.scanResponse != null) {
            this.scanner!!.StopScan(this.scanResponse)
            this.scanResponse = null
        }
    }

    /**
     * Both broadcast overloads lock on this worker, so result and progress broadcasts are never
     * built at the same time.
     */
    @Synchronized
    private fun sendBroadcast(resultList: ArrayList<ResultInfo>) {
        var itemsCount = 0
        val resultsSlice = ArrayList<ResultInfo>()
        // Computed once, before slicing, so the reported duration does not include broadcast time.
        val time = SystemClock.elapsedRealtime() - this.startTime
        // results are sent in slices of at most 300 elements per broadcast
        while (itemsCount < resultList.size) {
            resultsSlice.clear()
            var sliceCount = 0
            // For 650 results this sends three broadcasts of 300, 300 and 50 items; an empty list
            // sends none.
            while (sliceCount < 300 && itemsCount < resultList.size
            ) {
                resultsSlice.add(resultList[itemsCount])
                sliceCount++
                itemsCount++
            }

            val sendIntent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")
            sendIntent.setPackage(context.packageName)
            sendIntent.putExtra("RESULT_LIST", resultsSlice)

            // Only the last slice carries DURATION, which lets receivers tell that it is the final
            // broadcast.
            if (itemsCount >= resultList.size) {
                sendIntent.putExtra("DURATION", time)
            }
            // Logs the total list size once for every slice, not once per scan.
            BDUtils.logToFirebase(
                Scanner.getInstance().crashReporter,
                "BDScanOnMountService.listSize=" + resultList.size
            )

            context.sendBroadcast(sendIntent)
        }
    }

    @Synchronized
    private fun sendBroadcast(state: Int, packageName: String?, progress: Int) {
        val progressIntent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS")
        progressIntent.setPackage(context.packageName)
        progressIntent.putExtra("PROGRESS_TYPE", state)
        progressIntent.putExtra("PACKAGE_ANALYZED", packageName)
        progressIntent.putExtra("PROGRESS", progress)
        BDUtils.logToFirebase(
            Scanner.getInstance().crashReporter,
            "BDScanOnMountService.$state$packageName$progress"
        )

        context.sendBroadcast(progressIntent)
    }

    private inner class ScanResponseHandler : IResponseScan {
        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
            sendBroadcast(resultScan)
            // The latch is released only after the results are broadcast; listeners then run while
            // doWork may already be cleaning up.
            countDownLatch?.countDown()
            BackgroundScans.notifyListeners(resultScan)
        }

        override fun ResponseScanInProgress(state: Int, packageName: String?, progress: Int) {
            sendBroadcast(state, packageName, progress)
        }
    }

    companion object {
        private val TAG = BDScanOnMountWorker::class.java.simpleName
        //3 minutes
        private const val AFTER_BOOT_SCAN_DELAY = 180000L

        //1 minute
        private const val REGULAR_SCAN_DELAY = 60000L

        //3 minutes
        private const val NO_SCAN_INTERVAL = 180000L
        private const val SCAN_ON_MOUNT_WORKER_TAG = "scan_on_mount_worker_tag"

        /**
         * Returns false when no boot time is stored (zero or less). Example: boot at 1,000,000 and
         * now 1,200,000 gives 200000 > 180000, so true.
         */
        private fun isEnoughTimeFromBoot(context: Context): Boolean {
            val bootTime = BootTimeStore.getInstance(context).getBootTime()
            if (bootTime <= 0) {
                return false
            }
            val now = Clock.currentTimeMillis()
            return now - bootTime > NO_SCAN_INTERVAL
        }

        /**
         * Blocks on the WorkManager query; it returns true for the first tagged worker that is
         * RUNNING or ENQUEUED, and ignores workers in any other state.
         */
        fun checkForRunningWorkers(context: Context): Boolean {
            try {
                val workers = getSafeWMInstance(context)
                    .getWorkInfosByTag(SCAN_ON_MOUNT_WORKER_TAG).get()
                for (info in workers) {
                    if (listOf(
                            WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED
                        ).contains(info.state)
                    ) {
                        BDUtils.logDebugDebug(TAG, "There is an on mount scan worker in progress")
                        return true
                    }
                }
            } catch (_: Exception) {
                // a failed lookup counts as no running worker
            }
            return false
        }

        fun startDelayedOnMountScan(context: Context) {
            if (checkForRunningWorkers(context)) {
                return
            }
            // Waits 1 minute normally, or 3 minutes when the boot time is unknown or less than 3
            // minutes old.
            val scanDelay = if (isEnoughTimeFromBoot(context)) {
                REGULAR_SCAN_DELAY
            } else {
                AFTER_BOOT_SCAN_DELAY
            }
            // The tag is what checkForRunningWorkers searches for on later calls.
            val workRequest = OneTimeWorkRequest.Builder(BDScanOnMountWorker::class.java)
                .setInitialDelay(scanDelay, TimeUnit.MILLISECONDS).addTag(SCAN_ON_MOUNT_WORKER_TAG)
                .build()
            getSafeWMInstance(context).enqueue(workRequest)
        }
    }
}
