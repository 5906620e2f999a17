/*
 * Handles alarm broadcasts for the upgrade promo. The second and third actions each show
 * OverlayUpgradeFragment once, with stage 2 or 3. The cancel action logs an auto-dismiss event for
 * any visible promo notification and then cancels it. Each stage shows at most once, because a
 * settings key is checked before showing and marked afterwards, and nothing shows while
 * AppHelper's installed-app check returns true. The delay constants are in seconds and are public
 * so the code that schedules the alarms can use them.
 */
package com.lantavia.antivirus.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lantavia.antivirus.AppHelper
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.dashboard.OverlayUpgradeFragment
import com.lantavia.antivirus.ec.EventTracker
import java.util.concurrent.TimeUnit

/**
 * Broadcast receiver that shows the second and third upgrade promo
 * notifications and cancels the promo notification
 */
class UpgradeToBmsReceiver : BroadcastReceiver() {

    /**
     * Only logs and never cancels. NotificationManager.activeNotifications needs API 23, so older
     * versions track no auto-dismiss event. Each active notification carrying the promo id
     * produces one event.
     */
    private fun dismissActiveNotification(context: Context?) {
        val nm = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (activeNotification in nm.activeNotifications) {
                if (activeNotification.id == ID_NOTIFICATION_PROMO_OVERLAY) {
                    EventTracker.getInstance().trackNotificationShown(
                            "upgrade_to_bms",
                            null,
                            "auto_dismiss",
                            "SECURITY",
                            Pair("promo_notification", "3")
                    )
                }
            }
        }
    }

    /**
     * A null context returns early, and a null intent or an unknown action falls through the when
     * with no effect.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }
        val settingsManager = AppServices.getPreferences()
        when (intent?.action) {
            ACTION_SECOND_NOTIFICATION -> {
                // The key is marked only after show returns, so if showing throws, the stage stays
                // unmarked and the next alarm with this action can try again.
                if (!AppHelper.isSecurityAppInstalled() &&
                        !settingsManager.hasPreference(SECOND_NOTIFICATION_ALREADY_SHOWN_KEY)) {
                    OverlayUpgradeFragment.sendPromoNotification(context, 2)
                    settingsManager.markSeen(SECOND_NOTIFICATION_ALREADY_SHOWN_KEY)
                }
            }
            ACTION_THIRD_NOTIFICATION -> {
                if (!AppHelper.isSecurityAppInstalled() &&
                        !settingsManager.hasPreference(THIRD_NOTIFICATION_ALREADY_SHOWN_KEY)) {
                    OverlayUpgradeFragment.sendPromoNotification(context, 3)
                    settingsManager.markSeen(THIRD_NOTIFICATION_ALREADY_SHOWN_KEY)
                }
            }
            ACTION_CANCEL_ALL_ALARMS -> {
                val appNM = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The event must be logged before cancel, because a cancelled notification no
                // longer appears among the active ones that dismissActiveNotification scans.
                dismissActiveNotification(context)
                appNM.cancel(ID_NOTIFICATION_PROMO_OVERLAY)
            }
        }
    }

    companion object {
        /**
         * Notification id used both to find the promo among the active notifications and to cancel
         * it.
         */
        private const val ID_NOTIFICATION_PROMO_OVERLAY = 1203
        private const val ACTION_SECOND_NOTIFICATION =
            "com.lantavia.antivirus.action.SECOND_NOTIFICATION_ALARM"
        private const val ACTION_THIRD_NOTIFICATION =
            "com.lantavia.antivirus.action.THIRD_NOTIFICATION_ALARM"
        private const val ACTION_CANCEL_ALL_ALARMS =
            "com.lantavia.antivirus.action.CANCEL_ALL_ALARMS"
        private const val SECOND_NOTIFICATION_ALREADY_SHOWN_KEY = "second_notification_key"
        private const val THIRD_NOTIFICATION_ALREADY_SHOWN_KEY = "third_notification_key"

        /**
         * TimeUnit converts days to seconds, so 3 days gives 259200 and 7 days gives 604800.
         */
        @JvmStatic
        val THIRD_NOTIFICATION_DELAY = TimeUnit.DAYS.toSeconds(3) // 3 days
        @JvmStatic
        val SECOND_NOTIFICATION_DELAY = TimeUnit.DAYS.toSeconds(5) // 5 days
        @JvmStatic
        val FIRST_NOTIFICATION_DELAY = TimeUnit.DAYS.toSeconds(7) // 7 days
    }
}
