/*
 * Runs one full device scan as a WorkManager coroutine worker and turns the scanner's callbacks
 * into broadcasts, notifications and stored results. doWork arms a one-shot latch, starts the
 * shared Scanner with a ScanResponseHandler, and then blocks until stopScan releases the latch.
 * While the scan runs, progress callbacks update the shared ScanProgressState and send a
 * package-restricted progress broadcast. When the scan finishes, handleScanResults classifies each
 * ResultInfo and persists details, statistics and detections. It then sends the final result
 * broadcast and result notification. For results with detections, that last step happens only
 * after an AsyncTask writes them to MalwareListDb.
 */
package com.lantavia.android.common.scanner.workers

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.core.NotificationsHandler
import app.core.PackageUtilsKt
import app.core.ScanPrefs
import app.core.ServiceLocator
import app.scan.db.MalwareEntry
import app.scan.db.MalwareListDb
import app.scan.db.PendingAppsDb
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.notifications.NotificationsUtils
import com.lantavia.antivirus.R
import com.lantavia.scanner.IResponseScan
import com.lantavia.scanner.ResultInfo
import com.lantavia.scanner.Scanner
import com.lantavia.scanner.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import time.Clock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.scanner.ScanEventCallbacks
import app.scanner.ScanListener
import app.scanner.ScanProgress
import app.scanner.StringIds
import app.scanner.ThreatUtils
import java.util.concurrent.CountDownLatch

class ScanBackgroundWorker(
    private val context: Context,
    workerParameters: WorkerParameters,
) :
    CoroutineWorker(context, workerParameters) {

    /**
     * Created with a count of 1 in resetLatch. doWork waits on it, and stopScan's countDown is the
     * only thing that releases that wait.
     */
    private lateinit var latch: CountDownLatch
    /**
     * scanner and scanResponse are non-null only while a scan is running. startScan sets them and
     * stopScan clears them, so a repeated startScan does not launch a second scan.
     */
    private var scanner: Scanner? = null
    private var scanResponse: ScanResponseHandler? = null

    private val scanStats: ScanListener
    private val settings: ScanPrefs
    private val progressNotifier: NotificationsHandler
    private val resultStore: ScanEventCallbacks
    private val progressState: ScanProgress

    /**
     * Holds the entries with result codes 1, 2, 4 or 8. It is read by
     * ThreatUtils.computeDetectionFlags to choose the notification text, and by ScanResultsSaveTask
     * for the database insert.
     */
    private var results: ArrayList<MalwareEntry>? = null
    /**
     * startTime is set when the scan starts. scanTime stays 0 until handleScanResults computes now
     * minus startTime, so error paths that return earlier broadcast no scanTime extra.
     */
    private var startTime: Long = 0
    private var scanTime: Long = 0
    private val tag = ScanBackgroundWorker::class.java.simpleName
    /**
     * Counts detections per threat type, using keys from ThreatUtils.classifyThreat, and is
     * passed to scanStats.reportOnDemandScan when the scan finishes.
     */
    private val detectionCounts = HashMap<String, Int>()

    /**
     * Collaborators are resolved from ServiceLocator once for each worker instance, before any
     * scan starts.
     */
    init {
        this.settings = ServiceLocator.getPreferences(context.applicationContext)
        this.scanStats = ServiceLocator.getCommonUtils()
        this.progressNotifier = ServiceLocator.getNotificationsUtils()
        this.resultStore = ServiceLocator.getReportUtils()
        this.progressState = ServiceLocator.getSettings()
        SharedUtils.getCrashReporter().log("ScanBackgroundWorker.init()")
    }

    /**
     * Has two ResponseScanInProgress overloads. The count-only one just caches counts, and the
     * per-item one forwards the latest cached counts, so the counts stay 0 until the scanner first
     * reports them.
     */
    private inner class ScanResponseHandler internal constructor() : IResponseScan {
        private var scannedCount = 0
        private var toScanCount = 0

        override fun ResponseScanInProgress(i: Int, str: String?, i2: Int) {
            // Once WorkManager has stopped the worker, the next progress callback halts the
            // scanner instead of reporting progress. stopScan also releases the latch, so doWork
            // can return.
            if (this@ScanBackgroundWorker.isStopped) {
                stopScan()
            } else {
                sendProgressBroadcast(
                    i,
                    str,
                    i2,
                    scannedCount,
                    toScanCount
                )
            }
        }

        override fun ResponseScanFinished(arrayList: ArrayList<ResultInfo?>?) {
            // Results are processed before stopScan releases the latch, so doWork cannot complete
            // before the stores are updated. The AsyncTask database insert may still finish later.
            handleScanResults(arrayList)
            stopScan()
        }

        override fun ResponseScanInProgress(scannedCount: Int, toScanCount: Int) {
            this.scannedCount = scannedCount
            this.toScanCount = toScanCount
        }
    }

    /**
     * Values are copied into progressState first so that readers of that shared state see the same
     * numbers as the broadcast. The broadcast is limited to this app's package, and the progress
     * notification uses i2.
     */
    private fun sendProgressBroadcast(i: Int, str: String?, i2: Int, i3: Int, i4: Int) {
        progressState.setProgress(i2)
        progressState.setFile(str)
        progressState.setActionType(i)
        progressState.setFilesCount(i3)
        progressState.setTotalCount(i4)

        val intent = Intent("com.lantavia.security.info_progress")
        intent.setPackage(context.packageName)
        intent.putExtra("action", i)
        intent.putExtra("package", str)
        intent.putExtra("progress", i2)
        intent.putExtra("SCANNED_COUNT", i3)
        intent.putExtra("TO_SCAN_COUNT", i4)
        val crashReporter = SharedUtils.getCrashReporter()
        crashReporter.log("ScanBackgroundWorker.BroadcastInfo:$i$str$i2")
        context.sendBroadcast(intent)
        progressNotifier.showScanProgress(context, i2)
    }

    /**
     * As the log line shows, z means canceled, z2 means error, i is the error code and z3 means
     * clean. The broadcast is always sent, but a result notification is shown only when the scan
     * was not canceled.
     */
    private fun sendResultBroadcast(
        z: Boolean,
        z2: Boolean,
        i: Int,
        z3: Boolean,
        totalScanned: Int
    ) {
        BDUtils.logDebugDebug(
            tag,
            "broadcastResultInfo: isCanceled=$z, isError=$z2, errorCode=$i, isClean=$z3"
        )

        val intent = Intent("com.lantavia.security.info_result")
        intent.setPackage(context.packageName)
        intent.putExtra("error", z2)
        intent.putExtra("error_code", i)
        intent.putExtra("cancel", z)
        intent.putExtra("clean", z3)
        intent.putExtra("total_scanned", totalScanned)

        if (scanTime != 0L) {
            intent.putExtra("scanTime", scanTime)
        }

        SharedUtils.getCrashReporter()
            .log("ScanBackgroundWorker.BroadcastResultInfo:$z$i")
        context.sendBroadcast(intent)

        // A cancellation marks the scan as finished and removes notification 1200 without showing
        // any result notification.
        if (z) {
            settings.setCurrentScanFinished(true)
            PackageUtilsKt.cancelNotification(1200, context)
            return
        }

        var str: String? = null
        var statusCode: String? = null
        val intent2 = Intent()
        intent2.putExtra("error", z2)

        // On error, oneScanComplete is cleared. scan_status is first stored as the Int code, but
        // the putExtra at 191 replaces it with the String statusCode. For example, i = -1 ends
        // with scan_status "-1".
        if (z2) {
            settings.setCurrentScanFinished(true)
            settings.setOneScanComplete(false)
            intent2.putExtra("error_code", i)
            intent2.putExtra("scan_status", i)
            statusCode = Integer.toString(i)
            str = context.getString(StringIds.ERROR)
        } else {
            settings.setCurrentScanFinished(true)
            intent2.putExtra("clean", z3)

            if (z3) {
                statusCode = "clean"
                str = context.getString(StringIds.CLEAN)
            } else {
                // The flags are checked in a fixed priority order: malware (0x1), then pua (0x8),
                // then aggressive adware (0x2), then adware (0x4). For example, flags 0x6 give
                // "aggressive_adware". If no bit matches, str and statusCode stay null and are put
                // as null extras.
                val resultFlags = ThreatUtils.computeDetectionFlags(results)

                if ((resultFlags and 0x1) != 0) {
                    statusCode = "malware"
                    str = context.getString(StringIds.RESULT_FORMAT, context.getString(StringIds.MALWARE))
                } else if ((resultFlags and 0x8) != 0) {
                    statusCode = "pua"
                    str = context.getString(StringIds.RESULT_FORMAT, context.getString(StringIds.PUA))
                } else if ((resultFlags and 0x2) != 0) {
                    statusCode = "aggressive_adware"
                    str = context.getString(StringIds.RESULT_FORMAT, context.getString(StringIds.AGGRESSIVE_ADWARE))
                } else if ((resultFlags and 0x4) != 0) {
                    statusCode = "adware"
                    str = context.getString(StringIds.RESULT_FORMAT, context.getString(StringIds.ADWARE))
                }
            }
        }

        intent2.putExtra("text_result_scan", str)
        intent2.putExtra("scan_status", statusCode)
        progressNotifier.showScanResult(context, intent2)
    }

    // filterNonNull — извлекаем только ненулевые результаты
    private fun filterNonNull(arrayList: ArrayList<ResultInfo?>): ArrayList<ResultInfo> {
        val filtered = ArrayList<ResultInfo>()
        for (info in arrayList) {
            if (info != null) {
                filtered.add(info)
            }
        }
        return filtered
    }

    // handleScanResults — обрабатываем результаты сканирования и сохраняем в базу
    private fun handleScanResults(scanResults: ArrayList<ResultInfo?>?) {
        progressState.setActionType(0)
        if (scanResults != null && scanResults.isNotEmpty()) {
            if (scanResults[0] == null) {
                resultStore.onResultsCleared(context)
                sendResultBroadcast(false, true, -1, false, 0)
                return
            }
            results = ArrayList()
            val malwareEntries = ArrayList<MalwareEntry>()
            var detailsJson: JSONObject? = JSONObject()
            val appsArray = JSONArray()
            val scannedApps = scanResults.size
            var unresolvedCount = 0
            for (result in scanResults) {
                if (result != null) {
                    val errorCode = result.result
                    // -308 — сканирование отменено
                    if (PackageUtilsKt.isErrorCode(errorCode) && scanResults.size == 1) {
                        resultStore.onResultsCleared(context)
                        resultStore.onScanError(context, errorCode)
                        val userCanceled = errorCode == -308
                        sendResultBroadcast(userCanceled, true, errorCode, false, scannedApps)
                        return
                    } else if (errorCode == -308) {
                        resultStore.onResultsCleared(context)
                        resultStore.onScanError(context, errorCode)
                        sendResultBroadcast(true, false, errorCode, false, scannedApps)
                        ThreatUtils.requestScan(context)
                        return
                    } else if (errorCode == 1 || errorCode == 2 || errorCode == 4 || errorCode == 8) {
                        unresolvedCount++
                        if (unresolvedCount <= 15) {
                            val unresolvedApp = JSONObject()
                            try {
                                unresolvedApp.put("path", result.sPackage)
                                unresolvedApp.put("threat", result.sThreatName)
                                appsArray.put(unresolvedApp)
                            } catch (ignored: JSONException) {
                            }
                        }
                        // Добавляем в список всех результатов
                        val malwareEntry = MalwareEntry().apply {
                            threatName = result.sThreatName
                            if (result.sPackage.contains("/")) {
                                isFile = 1
                                filePath = result.sPackage
                            } else {
                                isFile = 0
                                packageName = result.sPackage
                            }
                            statusCode = result.result
                            quarantined = result.quarantine
                        }
                        results?.add(malwareEntry)
                        countDetection(result.sThreatName)
                    } else if (errorCode == 0) {
                        // A code-0 result with both package and threat null ends the loop, so
                        // later elements are neither counted nor turned into entries.
                        if (result.sPackage == null && result.sThreatName == null) {
                            break  // прекращаем обработку оставшихся результатов
                        }
                        // Создаём MalwareEntry
                        val entry = MalwareEntry().apply {
                            threatName = result.sThreatName
                            if (result.sPackage?.contains("/") == true) {
                                isFile = 1
                                filePath = result.sPackage  // это путь до файла
                            } else {
                                isFile = 0
                                packageName = result.sPackage
                            }
                            statusCode = result.result
                            quarantined = result.quarantine
                        }
                        malwareEntries.add(entry)
                    }
                }
            }
            // Формируем JSON с нерешёнными приложениями
            try {
                // If any put throws, the whole details object is dropped and storeDetails is
                // skipped. commitResults still runs.
                detailsJson?.put("apps_unresolved", unresolvedCount)
                detailsJson?.put("details_unresolved", appsArray)
                detailsJson?.put("scanned_apps", scannedApps)
            } catch (e: JSONException) {
                detailsJson = null
            }
            if (detailsJson != null) {
                resultStore.onTaskSummary(context, detailsJson)
            }
            resultStore.onScanEnd(context)
            settings.lastScanTimestamp = Clock.now()
            // Uses startTime from startScan. For example, a start at 1000 and a finish at 6000
            // give scanTime 5000.
            scanTime = Clock.now() - startTime
            settings.setOneScanComplete(true)
            settings.lastOnDemandScanTimestamp = Clock.now()

            val scannerConfig = ServiceLocator.getDbHelper(applicationContext)
            scannerConfig.increment(applicationContext)
            scanStats.checkRateUsPrompt()
            val crashReporter = SharedUtils.getCrashReporter()
            crashReporter.log("ScanBackgroundWorker - MalwareListSQL.getInstance()")
            val malwareDb = MalwareListDb.getInstance(context)

            // deleteMalware(false) is called only when media access is not 3 and storage scanning
            // is off. Either of the other conditions leads to deleteMalware(true).
            if (Utils.getMediaAccess() != 3 && !Scanner.getInstance()
                    .getScanStorageStatus()
            ) {
                malwareDb.deleteMalware(false)
            } else {
                malwareDb.deleteMalware(true)
            }
            // The pending apps are cleared and realtime protection is marked active again only when
            // PendingAppsDb has an instance. The mount flag is then set to true.
            if (!ServiceLocator.getStorage(applicationContext).isOnInstallSuccess || !settings.isOnMountSuccess) {
                val pendingAppsDb = PendingAppsDb.getInstance()
                if (pendingAppsDb != null) {
                    pendingAppsDb.clearPendingApps()
                    ThreatUtils.setRealtimeProtection(applicationContext, true)
                    settings.setOnMountSuccess(true)
                }
            }
            // When there are detections, the result broadcast is deferred to
            // ScanResultsSaveTask.onPostExecute, so receivers hear about it only after the
            // database insert. A scan with no detections is broadcast immediately as clean.
            if ((results?.size ?: 0) > 0) {
                ScanResultsSaveTask(malwareDb, this, scannedApps).execute()
            } else {
                sendResultBroadcast(false, false, 0, true, scannedApps)
            }
            // Сохраняем результаты
            val filteredResults = filterNonNull(scanResults)
            resultStore.onResultsUpdated(context, filteredResults)
            scanStats.reportOnDemandScan(scanTime, scannedApps, unresolvedCount, detectionCounts)
            resultStore.onResultsReady(filteredResults)
            progressNotifier.onStart(context)
            return
        }
        // Reached for a null or empty result list, which is reported as an error with code 0 and
        // zero scanned items.
        resultStore.onResultsCleared(context)
        sendResultBroadcast(false, true, 0, false, 0)
    }

    // countDetection — увеличиваем счётчик обнаружений по типу
    private fun countDetection(str: String) {
        // Threat names with no known type are ignored. For example, two names of the same type
        // leave a count of 2.
        val threatType = ThreatUtils.classifyThreat(str) ?: return
        val value = detectionCounts[threatType]
        detectionCounts[threatType] = if (value != null) value + 1 else 1
    }

    // AsyncTask для сохранения результатов сканирования в базу
    private class ScanResultsSaveTask(
        private val malwareDb: MalwareListDb,
        private val worker: ScanBackgroundWorker,
        private val count: Int
    ) : AsyncTask<Void, Void, Void?>() {

        /**
         * Inserts worker.results on AsyncTask's background thread. onPostExecute then runs on the
         * main thread and sends a not-clean result with the scanned count.
         */
        override fun doInBackground(vararg voidArr: Void?): Void? {
            malwareDb.insertMalwareList(worker.results)
            return null
        }

        override fun onPostExecute(v: Void?) {
            super.onPostExecute(v)
            worker.sendResultBroadcast(false, false, 0, false, count)
        }
    }

    /**
     * Must run before startScan, because scanner callbacks can call stopScan, which counts down
     * this latch, at any time after the scan begins.
     */
    private fun resetLatch() {
        progressState.reset()
        // инициализируем счетчик с 1, чтобы ждать завершения
        latch = CountDownLatch(1)
    }

    /**
     * The handler is reused across calls. The scan is launched only when no scanner is held, using
     * ScanAll when storage scanning is enabled and ScanAllPackages otherwise. The result store and
     * status are reset only after the launch call returns.
     */
    private fun startScan() {
        if (scanResponse == null) {
            scanResponse = ScanResponseHandler()
        }

        if (scanner == null) {
            scanner = Scanner.getInstance()
            startTime = Clock.now()
            scanTime = 0

            scanner?.let {
                if (it.scanStorageStatus) {
                    it.ScanAll(scanResponse)
                } else {
                    it.ScanAllPackages(scanResponse)
                }
            }

            resultStore.onScanStart(context)
            ThreatUtils.requestScan(context)
            PackageUtilsKt.cancelNotification(1201, context)
        }
    }

    // stopScan — останавливаем сканирование, освобождаем ресурсы
    private fun stopScan() {
        // StopScan runs only while a handler exists, so repeated calls just count the latch down
        // again. Once the latch is at zero, countDown has no effect.
        BDUtils.logDebugDebug(tag, "stopScan: with scanResponse=$scanResponse")
        scanResponse?.let {
            scanner?.StopScan(it)
            scanResponse = null
            scanner = null
        }
        if (this::latch.isInitialized) {
            latch.countDown()
        }
    }

    /**
     * The blocking await runs on Dispatchers.IO to keep the worker's coroutine dispatcher free.
     * Interruption is reported to the crash reporter, and success is returned in every case.
     */
    override suspend fun doWork(): Result {
        resetLatch()
        startScan()

        try {
            // выполняем блокирующий вызов latch.await() в IO-диспетчере
            withContext(Dispatchers.IO) {
                latch.await()
            }
        } catch (e: InterruptedException) {
            SharedUtils.getCrashReporter()
                .report(Exception("ScanBackgroundWorker: countDownLatch.await() InterruptedException"))
        }

        return Result.success()
    }

    /**
     * Provides notification 9999, built from the shared foreground-services notification, for when
     * WorkManager runs this worker in the foreground.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationsUtils.getForegroundServicesNotification(context, R.color.notification_icon_color)
        return ForegroundInfo(9999, notification.build())
    }
}
