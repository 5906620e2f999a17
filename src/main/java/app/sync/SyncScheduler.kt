package app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.karma.EventsRepo
import app.karma.KarmaManager
import com.bd.android.shared.getSafeWMInstance

/**
 * Schedules the upload of stored telemetry events: one pending job at a time, run once the network
 * is connected and the sync interval from KarmaConfig has passed, so events saved in the meantime
 * go out together in one batch.
 */
object SyncScheduler {
    private const val WORK_NAME = "karma_events_sync"

    @JvmStatic
    fun schedule(context: Context) {
        val interval = KarmaManager.getSyncIntervalMinutes().toLong().coerceAtLeast(0L)
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(interval, KarmaManager.getSyncTimeUnit())
            .build()
        getSafeWMInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            EventsRepo.requireInstance().sendEvents()
            return Result.success()
        }
    }
}
