/*
 * Shows onboarding reminders for users who have not finished configuring the app. The first-day
 * action shows the first notification. It then schedules a periodic task whose action is the
 * every-four-days reminder, passing four days (345600 seconds) for both durations. That second
 * action shows the follow-up notification each time it arrives, and any other action, or a missing
 * context or action, is ignored.
 */
package com.lantavia.antivirus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.features.HighPriorityNotifier;

import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.lantavia.antivirus.R;

import java.util.concurrent.TimeUnit;

public final class OnBoardingReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion();
    private static long firstReminderDelaySeconds = TimeUnit.DAYS.toSeconds(4);
    private static long repeatIntervalSeconds = TimeUnit.DAYS.toSeconds(4);
    /**
     * 86400 seconds, exposed through getOneDaySeconds and the Companion.
     */
    private static final long oneDaySeconds = TimeUnit.DAYS.toSeconds(1);

    public static final long getOneDaySeconds() {
        return oneDaySeconds;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        // The hash comparison is only a quick filter; each branch still confirms the exact action
        // with equals, so a string with a matching hash but different text is ignored.
        int hashCode = action.hashCode();
        if (hashCode != 77617126) {
            if (hashCode != -1593880281 || !action.equals("com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_FIRST_DAY")) {
                return;
            }
            HighPriorityNotifier highPriorityNotifier = HighPriorityNotifier.INSTANCE;
            String string = context.getString(R.string.on_boarding_no_configure_first_notif_title);
            String string2 = context.getString(R.string.on_boarding_no_configure_first_notif_subtitle);
            highPriorityNotifier.showHighPriority(context, string, string2, "onboarding", "on_boarding_not_configured_first_notification");
            // Only this branch schedules the repeating task, so the follow-up reminders start only
            // after the first-day reminder has fired.
            BDTaskScheduler.getInstance(context).schedulePeriodicTask(0, "com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_EVERY_FOUR_DAYS", null, firstReminderDelaySeconds, repeatIntervalSeconds, false, true);
        } else if (action.equals("com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_EVERY_FOUR_DAYS")) {
            HighPriorityNotifier highPriorityNotifier2 = HighPriorityNotifier.INSTANCE;
            String string3 = context.getString(R.string.on_boarding_no_configure_second_notif_title);
            String string4 = context.getString(R.string.on_boarding_no_configure_second_notif_subtitle);
            highPriorityNotifier2.showHighPriority(context, string3, string4, "onboarding", "on_boarding_not_configured_second_notification");
        }
    }

    public static final class Companion {
        public final long getOneDaySeconds() {
            return OnBoardingReceiver.getOneDaySeconds();
        }

        private Companion() {
        }
    }
}
