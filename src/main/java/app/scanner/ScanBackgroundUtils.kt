package app.scanner

import android.content.Context
import com.bd.android.shared.BDUtils
import com.bd.android.shared.getSafeRemoteWMInstance
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A class containing utility methods for the scan background process
 */

object ScanBackgroundUtils {

    /**
     * Checks for running scan background workers and returns a boolean result
     */
    @JvmStatic
    fun hasRunningWorkers(context: Context): Boolean {

        // Any failure, including the one-second wait running out, is logged and reported as no
        // running workers.
        try {
            val workersList = getSafeRemoteWMInstance(context).getWorkInfos(WorkQuery.fromTags("scan_background_worker_tag"))

            /* The method below is only called if the workersList.get() execution has finished and did not reach the timeout */
            val workStatusesList = workersList[1, TimeUnit.SECONDS]
            for (workInfo in workStatusesList) {
                // Enqueued work counts too, so a scan that is queued but not yet started still
                // returns true.
                if (workInfo.state in arrayOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)) {
                    return true
                }
            }
        } catch (te: TimeoutException) {
            BDUtils.logDebugError(TAG, "workersList.get() method reached the 1 second timeout")
        } catch (e: Exception) {
            BDUtils.logDebugError(TAG, "Caught exception $e in checkForRunningWorkers() method")
        }

        return false
    }

    private const val TAG: String = "ScanBackgroundUtils"
}
