/*
 * Runs one scan of a downloaded file named by the "filePath" input and keeps the worker alive
 * until that scan settles. doWork arms a one-count latch, starts the scan through the scanner
 * singleton and suspends on an IO thread until the latch is released. The ScanResponse callback
 * marks the cache entry finished. Depending on the state the cache returns, it then broadcasts the
 * first result and notifies listeners, schedules a rescan after rescanTime, or only releases the
 * latch. Every scan, first or repeated, marks the cache entry as in progress before it starts.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch

class BDScanOnDownloadWorker constructor(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    private val tag = BDScanOnDownloadWorker::class.java.simpleName
    private val filePath = inputData.getString("filePath")
    /**
     * Created in doWork before the scan starts. The finish paths count it down, while a rescan
     * leaves it held so the worker keeps waiting.
     */
    private var countDownLatch: CountDownLatch? = null

    private inner class ScanResponse : IResponseScan {
        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>?) {
            if (filePath == null) {
                return
            }
            // An empty or null result list still releases the latch, so doWork can return success.
            if (resultScan.isNullOrEmpty()) {
                countDownLatch?.countDown()
                return
            }
            if (resultScan != null) {
                if (!resultScan.isEmpty()) {
                    // The cache decides the outcome. A newer event with a different size seen
                    // while scanning leads to a rescan instead of publishing a result that may be
                    // stale.
                    val cacheElementState = handleCacheOperation(
                        context,
                        filePath,
                        CacheOperation.UPDATE_ELEMENT_STATE,
                        CacheElementState.SCAN_FINISHED
                    )
                    if (CacheElementState.SCAN_FINISHED == cacheElementState) {
                        handleScanFinished(resultScan[0])
                    } else if (CacheElementState.NEW_EVENT_DIFFERENT_SIZE == cacheElementState) {
                        //if a new event is received while the scan was run, it could indicate that the file was modified in some way
                        startDelayedPathScan()
                    } else {
                        countDownLatch?.countDown()
                    }
                }
            }
        }

        override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {}
    }

    /**
     * The latch is released right after the broadcast, so listener notification can still be
     * running after doWork has been allowed to resume.
     */
    private fun handleScanFinished(resultScan: ResultInfo) {
        sendBroadcast(resultScan)
        countDownLatch?.countDown()
        val list = arrayListOf<ResultInfo>()
        list.add(resultScan)
        BackgroundScans.notifyListeners(list)
    }

    /**
     * Sends the result of scan to broadcast to inform the registered receivers
     *
     * @param resultScan the result of the scan
     */
    private fun sendBroadcast(resultScan: ResultInfo) {
        BDUtils.logDebugDebug(tag, "Scan result for $filePath is $resultScan")
        val intent = Intent("com.lantavia.scanner.ON_DOWNLOAD_SCAN_RESULT")
        intent.setPackage(context.packageName)
        intent.putExtra("RESULT", resultScan)
        context.sendBroadcast(intent)
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(tag, "doWork started for filePath: $filePath")

        if (filePath == null) {
            return Result.failure()
        }

        // Must be set before startPathScan, because the callback may count down at any time once
        // the scan has begun.
        countDownLatch = CountDownLatch(1)

        // Start the path scan (async method)
        startPathScan()
        //put the thread on wait until the scan is completed and the receiver notified

        try {
            // await blocks its thread, so it runs on the IO dispatcher. An interruption is still
            // reported as success.
            withContext(Dispatchers.IO) {
                countDownLatch?.await()
            }
        } catch (e: InterruptedException) {
            return Result.success()
        }

        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val builder = Utils.getPermanentNotificationBuilder(context)
        return ForegroundInfo(9999, builder.build())
    }

    private fun startDelayedPathScan() {

        BDUtils.logDebugDebug(tag, "Worker will redo the scan for $filePath after $rescanTime milliseconds")

        // Each rescan creates its own Timer. Its task calls startPathScan again with a fresh
        // ScanResponse, which counts down the same latch.
        val timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                startPathScan()
            }
        }
        timer.schedule(timerTask, rescanTime)
    }

    private fun startPathScan() {
        filePath ?: return

        BDUtils.logDebugDebug(tag, "Worker will start the scan for $filePath")

        Scanner.initialize(context)
        val instance = Scanner.getInstance()
        val scanResponse = ScanResponse()
        handleCacheOperation(context, filePath, CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_IN_PROGRESS)
        instance.scanDownloadedPackage(filePath, scanResponse)
    }
}
