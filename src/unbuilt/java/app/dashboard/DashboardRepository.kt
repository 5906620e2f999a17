package app.dashboard

import android.content.Context
import app.security.ScanComponents
import app.support.NotificationHelper
import com.lantavia.antivirus.R
import com.lantavia.antivirus.ServiceLocator
import i3.l_2

class DashboardRepository(context: Context) {

    /**
     * Forwards every reported total to checkScanMilestone using the constructor context, which
     * this instance keeps for its lifetime.
     */
    val totalScansObserver = l_2<Long> { total ->
        checkScanMilestone(context, total)
    }

    fun checkScanMilestone(context: Context, totalScans: Long) {
        // Continues only if the total is above the last milestone already notified and no malware
        // has been counted. Each milestone therefore notifies at most once, and none fire once
        // malware is found.
        if (!(ServiceLocator.getPreferences().lastCounterNotification < totalScans
                    && ServiceLocator.getPreferences().malwareCount == 0)
        )
            return

        // Only the exact totals 10, 50 and 100 match. A total that jumps from 9 to 11 never
        // triggers the 10 notification.
        when (totalScans) {
            10L -> {
                val title = context.getString(R.string.scan_counter_10_notification_title)
                val subtitle = context.getString(R.string.scan_counter_10_notification_subtitle)

                NotificationHelper.showHighPriorityNotification(
                    context,
                    title,
                    subtitle,
                    "malware_scanner",
                    "scan_counter_10"
                )

                // Recording the milestone makes later calls with the same total return at the
                // guard.
                ServiceLocator.getPreferences().setLastCounterNotification(10L)
            }

            50L -> {
                val title = context.getString(R.string.scan_counter_50_notification_title)
                val subtitle = context.getString(R.string.scan_counter_50_notification_subtitle)

                NotificationHelper.showHighPriorityNotification(
                    context,
                    title,
                    subtitle,
                    "malware_scanner",
                    "scan_counter_50"
                )

                ServiceLocator.getPreferences().setLastCounterNotification(50L)
            }

            100L -> {
                val title = context.getString(R.string.scan_counter_100_notification_title)
                val subtitle = context.getString(R.string.scan_counter_100_notification_subtitle)

                NotificationHelper.showHighPriorityNotification(
                    context,
                    title,
                    subtitle,
                    "malware_scanner",
                    "scan_counter_100"
                )

                ServiceLocator.getPreferences().setLastCounterNotification(100L)
                
                // Registers this repository's observer with the scanner, so each later total
                // re-enters checkScanMilestone.
                val scanner = ScanComponents.get(context).scanner
                scanner.addCountObserver(totalScansObserver)
            }
        }
    }
}
