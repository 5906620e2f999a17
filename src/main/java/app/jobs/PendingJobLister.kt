/*
 * Returns every job the given scheduler still holds as pending for this app.
 */
package app.jobs

import android.app.job.JobInfo
import android.app.job.JobScheduler

internal object PendingJobLister {
    fun getPendingJobs(jobScheduler: JobScheduler): List<JobInfo> {
        return jobScheduler.allPendingJobs
    }
}
