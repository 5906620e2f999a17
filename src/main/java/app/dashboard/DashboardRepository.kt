/*
 * Turns a rising total scan count into one-time milestone notifications at 10, 50 and 100 scans.
 * Constructing the repository registers totalScansObserver on the scan totals count with
 * observeForever, so each new total flows into checkScanMilestone. That method reads
 * lastCounterNotification and malwareCount from the shared preferences. On a milestone it shows a
 * high-priority notification and stores that milestone, so a later total equal to it is not
 * announced again.
 */
package app.dashboard

import android.content.Context
import app.security.ScanComponents
import app.features.HighPriorityNotifier
import androidx.lifecycle.Observer
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppServices

class DashboardRepository(context: Context) {

    val totalScansObserver = Observer<Long> { total ->
        checkScanMilestone(context, total)
    }

    init {
        ScanComponents.getScanTotalsRepository(context).count
            .observeForever(totalScansObserver)
    }

    fun checkScanMilestone(context: Context, totalScans: Long) {
        // Goes on only when the total is past the last announced milestone and no malware has been
        // counted. For example, last=10, total=50 and malware 0 passes, while total=10 again or
        // any nonzero malware count returns here.
        if (!(AppServices.getPreferences().lastCounterNotification < totalScans
                    && AppServices.getPreferences().malwareCount == 0)
        )
            return

        // Only exact totals match, so a count that jumps from 49 to 51 never shows the 50
        // notification.
        when (totalScans) {
            10L -> {
                val title = context.getString(R.string.scan_counter_10_notification_title)
                val subtitle = context.getString(R.string.scan_counter_10_notification_subtitle)

                HighPriorityNotifier.INSTANCE.showHighPriority(
                    context,
                    title,
                    subtitle,
                    "malware_scanner",
                    "scan_counter_10"
                )

                AppServices.getPreferences().setLastCounterNotification(10L)
            }

            50L -> {
                val title = context.getString(R.string.scan_counter_50_notification_title)
                val subtitle = context.getString(R.string.scan_counter_50_notification_subtitle)

                HighPriorityNotifier.INSTANCE.showHighPriority(
                    context,
                    title,
                    subtitle,
                    "malware_scanner",
                    "scan_counter_50"
                )

                AppServices.getPreferences().setLastCounterNotification(50L)
            }

            100L -> {
                val title = context.getString(R.string.scan_counter_100_notification_title)
                val subtitle = context.getString(R.string.scan_counter_100_notification_subtitle)

                HighPriorityNotifier.INSTANCE.showHighPriority(
                    context,
                    title,
                    subtitle,
                    "malware_scanner",
                    "scan_counter_100"
                )

                AppServices.getPreferences().setLastCounterNotification(100L)
                
                // The observer is already registered in init, so registering it again changes
                // nothing.
                ScanComponents.getScanTotalsRepository(context).count
                    .observeForever(totalScansObserver)
            }
        }
    }
}
