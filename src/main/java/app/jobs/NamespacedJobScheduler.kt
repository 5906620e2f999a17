/*
 * Returns a view of the given JobScheduler confined to one fixed job namespace.
 */
package app.jobs

import android.app.job.JobScheduler

internal object NamespacedJobScheduler {
    fun getNamespacedScheduler(jobScheduler: JobScheduler): JobScheduler {
        return jobScheduler.forNamespace("androidx.work.systemjobscheduler")
    }
}
