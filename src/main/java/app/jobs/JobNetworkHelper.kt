package app.jobs

import android.app.job.JobInfo

/**
 * Helper para configurar network requirements em jobs Android.
 */
object JobNetworkHelper {
    /**
     * Requires API 28. Passing null means the job needs no specific kind of network.
     */
    fun setRequiredNetwork(builder: JobInfo.Builder, networkRequest: android.net.NetworkRequest?) {
        builder.setRequiredNetwork(networkRequest)
    }
}
