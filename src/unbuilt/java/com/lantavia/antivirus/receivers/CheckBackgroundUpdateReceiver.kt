/*
 * On each broadcast, completes a downloaded in-app update only while the app is in the background.
 * While the app is in the foreground, it schedules the same action again one minute later, so
 * checks repeat until the app goes to the background.
 */
package com.lantavia.antivirus.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.main.InAppUpdateManager
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EventCollector
import java.util.concurrent.TimeUnit

class CheckBackgroundUpdateReceiver : BroadcastReceiver() {
    companion object {
        /**
         * One minute, that is 60 seconds, between checks.
         */
        private val MINIMUM_SECOND_DELAY = TimeUnit.MINUTES.toSeconds(1)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }

        // In the foreground the update is left alone and the check is scheduled again.
        if (!AppServices.getPreferences().isAppInBackground) {
            BDTaskScheduler.getInstance(context).scheduleOneOffTask(
                0,
                "com.lantavia.antivirus.action.CHECK_BACKGROUND_UPDATE_AVAILABLE", null, MINIMUM_SECOND_DELAY, false, false
            )
        } else {
            EventCollector.getInstance().trackFeatureUsed(
                "in_app_update",
                "silent_update", null
            )
            // If no update manager is available, nothing is completed, but the usage event above
            // has already been recorded.
            InAppUpdateManager.getAppUpdateManager()?.completeUpdate()
        }
    }
}
