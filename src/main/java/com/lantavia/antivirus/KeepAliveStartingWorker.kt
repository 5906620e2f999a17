/*
 * Starts KeepAliveAppService as a foreground service from a WorkManager job on Android O and
 * newer, then reports success. createWorkRequest tags the request "keep_alive_starting_worker_tag"
 * and isRunning looks jobs up by that same tag, so the two strings must match. getForegroundInfo
 * supplies the notification WorkManager may show while running the job expedited.
 */
package com.lantavia.antivirus

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.getSafeWMInstance
import com.bd.android.shared.notifications.NotificationsUtils

class KeepAliveStartingWorker(private val context: Context, workerParams: WorkerParameters) :
        CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // Below O nothing is started, yet the job still returns success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedUtils.getCrashReporter().log("KeepAliveStartingWorker - doWork() - startForegroundService")
            context.startForegroundService(Intent(context, KeepAliveAppService::class.java))
        }
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(9999, NotificationsUtils.getDefaultForegroundNotification(context))
    }

    companion object {
        @JvmStatic
        fun isRunning(context: Context): Boolean {
            return try {
                // get() blocks the calling thread until WorkManager answers; any exception makes
                // isRunning return false.
                val isActiveList = getSafeWMInstance(context)
                    .getWorkInfosByTag("keep_alive_starting_worker_tag").get()
                isActiveList.any {
                    // A job that is only enqueued also counts, so a pending request reports true.
                    it.state in arrayOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)
                }
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun createWorkRequest() =
            OneTimeWorkRequest.Builder(KeepAliveStartingWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag("keep_alive_starting_worker_tag")
                .build()
    }
}
