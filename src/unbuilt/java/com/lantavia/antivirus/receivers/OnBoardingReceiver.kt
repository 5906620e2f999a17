/*
 * Shows high-priority reminders while onboarding has not been finished. OnboardingFragment
 * schedules the first-day action. When that action arrives, this receiver shows the first
 * notification and starts a periodic every-four-days task, which shows the second notification
 * each time it fires. OnboardingFragment cancels both tasks once onboarding status becomes true.
 */
package com.lantavia.antivirus.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.support.NotificationHelper
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.antivirus.R
import java.util.concurrent.TimeUnit

class OnBoardingReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Four days is 345,600 seconds. This value and fourDaysPeriodSeconds are passed side by
         * side to schedulePeriodicTask.
         */
        private var fourDaysSeconds = TimeUnit.DAYS.toSeconds(4)
        private var fourDaysPeriodSeconds = TimeUnit.DAYS.toSeconds(4)
        private var oneDaySeconds = TimeUnit.DAYS.toSeconds(1)

        /**
         * Exposed so OnboardingFragment can schedule the first-day reminder with the same
         * 86,400-second delay.
         */
        fun getOneDaySeconds() = oneDaySeconds
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or an unknown action matches no branch and does nothing.
        if (context == null) {
            return
        }

        when (intent?.action) {
            "com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_FIRST_DAY" -> {
                NotificationHelper.showHighPriorityNotification(
                        context,
                        context.getString(R.string.on_boarding_no_configure_first_notif_title),
                        context.getString(R.string.on_boarding_no_configure_first_notif_subtitle),
                        "onboarding", "on_boarding_not_configured_first_notification"
                )
                // The periodic chain starts only from the first-day reminder, so the second
                // reminder never shows unless the first one has fired.
                BDTaskScheduler.getInstance(context).schedulePeriodicTask(
                        0,
                        "com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_EVERY_FOUR_DAYS",
                        null, fourDaysSeconds, fourDaysPeriodSeconds, false, true
                )
            }
            "com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_EVERY_FOUR_DAYS" -> {
                // Nothing is rescheduled here; repeats come from the periodic task alone.
                NotificationHelper.showHighPriorityNotification(
                        context,
                        context.getString(R.string.on_boarding_no_configure_second_notif_title),
                        context.getString(R.string.on_boarding_no_configure_second_notif_subtitle),
                        "onboarding", "on_boarding_not_configured_second_notification"
                )
            }
        }
    }
}
