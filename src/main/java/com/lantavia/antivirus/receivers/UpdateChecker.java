/*
 * Checks the Play store for a newer version, shows an update notification at most once every five
 * days, and opens the store listing when that notification is tapped. onReceive hands other
 * broadcasts to checkForUpdate with a goAsync PendingResult, which every path finishes exactly
 * once: no network, query failure or received info. The last-notification timestamp in settings is
 * the shared state, set by showUpdateNotification and cleared by handleUpdateInfo when no update
 * is reported. Static helpers schedule the daily check and the upgrade notification alarms.
 */
package com.lantavia.antivirus.receivers;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.notifications.NotificationsUtils;
import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.lantavia.antivirus.AppHelper;
import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.dashboard.OverlayUpgradeFragment;
import com.lantavia.antivirus.ec.EventTracker;

import java.util.concurrent.TimeUnit;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import time.Clock;

public class UpdateChecker extends BroadcastReceiver {
    private void checkForUpdate(Context context, BroadcastReceiver.PendingResult broadcast) {
        if (context != null && BDUtils.isInternetOn(context)) {
            // The query completes asynchronously: success goes to onUpdateInfo and failure logs,
            // and each finishes the broadcast.
            AppUpdateManagerFactory.create(context)
                .getAppUpdateInfo()
                .addOnSuccessListener(info -> onUpdateInfo(context, broadcast, info))
                .addOnFailureListener(error -> {
                    BDUtils.logDebugError("UpdateChecker", "couldn't query Play for an app update: " + error);
                    broadcast.finish();
                });
        } else {
            broadcast.finish();
        }
    }

    private void onUpdateInfo(Context context, BroadcastReceiver.PendingResult broadcast, AppUpdateInfo info) {
        handleUpdateInfo(context, info);
        broadcast.finish();
    }

    private boolean isUpdateCheckDue() {
        // 432000000 ms is five days; abs also treats a stored time in the future as due once it is
        // five days away.
        return java.lang.Math.abs(Clock.currentTimeMillis() - AppServices.getPreferences().getLastNotificationUpdate()) >= 432000000;
    }

    private void handleUpdateInfo(Context context, AppUpdateInfo info) {
        // Any value other than 2 resets the timestamp to 0, so the next time 2 is seen the
        // notification shows at once, because now minus 0 exceeds five days.
        if (info.updateAvailability() != 2) {
            AppServices.getPreferences().setLastNotificationUpdate(0L);
            return;
        }

        BDUtils.logDebugDebug("UpdateChecker", "newer version available on Play: " + info.availableVersionCode());
        if (isUpdateCheckDue()) {
            showUpdateNotification(context);
        }
    }

    public static void scheduleUpdateCheck(Context context) {
        // Passes one day and one hour, in seconds, for the periodic CHECK_UPDATE task.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(0, "com.lantavia.antivirus.action.CHECK_UPDATE", null, TimeUnit.DAYS.toSeconds(1), TimeUnit.HOURS.toSeconds(1), true, false);
    }

    public static void cancelNotificationAlarms(Context context) {
        BDTaskScheduler taskScheduler = BDTaskScheduler.getInstance(context);
        taskScheduler.cancelOneOffTask("com.lantavia.antivirus.action.SECOND_NOTIFICATION_ALARM");
        taskScheduler.cancelOneOffTask("com.lantavia.antivirus.action.THIRD_NOTIFICATION_ALARM");
    }

    public static void scheduleNotificationAlarms(Context context) {
        AppPreferences settingsManager = AppServices.getPreferences();
        // The first upgrade notification is shown once, when BMS is absent and
        // first_notification_key is not yet marked.
        if (!AppHelper.isSecurityAppInstalled() && !settingsManager.hasPreference("first_notification_key")) {
            OverlayUpgradeFragment.sendPromoNotification(context, 1);
            settingsManager.markSeen("first_notification_key");
        }

        // SECOND_NOTIFICATION_ALARM is scheduled on every call, using the delay from
        // UpgradeToBmsReceiver.Companion.getTHIRD_NOTIFICATION_DELAY.
        long delay = UpgradeToBmsReceiver.Companion.getTHIRD_NOTIFICATION_DELAY();
        BDTaskScheduler.getInstance(context).scheduleOneOffTask(0, "com.lantavia.antivirus.action.SECOND_NOTIFICATION_ALARM", null, delay, false, false);
    }

    private void showUpdateNotification(Context context) {
        Intent intent = new Intent("com.lantavia.antivirus.action.UPDATE");
        intent.setClass(context, UpdateChecker.class);
        // FLAG_IMMUTABLE exists from API 23 on, so older versions pass no flags.
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;

        // Request code 1001 matches the notification id; the intent targets this receiver with the
        // UPDATE action, which onReceive turns into a store launch.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 1001, intent, flags);

        final PendingIntent dismissPending = DismissNotificationReceiver.createDismissIntent(context, "new_update_available", null);

        NotificationsUtils.showNotification(context, "SECURITY", 1001, context.getString(R.string.app_name_long),
            context.getString(R.string.notification_update_version), R.drawable.notification_app_logo, 0, true, false, false, pending, dismissPending);

        EventTracker.getInstance().trackNotificationShown("new_update_available", null, "shown", "SECURITY");

        // Recording the show time starts the five-day wait that isUpdateCheckDue checks.
        AppServices.getPreferences().setLastNotificationUpdate(System.currentTimeMillis());
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;

        if (intent != null && "com.lantavia.antivirus.action.UPDATE".equals(intent.getAction())) {
           // The market: URI needs an app that handles it; when none does, the web listing is
           // opened instead.
           try {
                Intent intentMarket = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName()));
                intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentMarket);
           } catch (ActivityNotFoundException exception) {
               Intent intentMarket = new Intent(Intent.ACTION_VIEW,
                       Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentMarket);
           }
            EventTracker.getInstance().trackNotificationShown("new_update_available", null, "interacted", null);
        } else {
            // goAsync keeps the broadcast open after onReceive returns, so checkForUpdate has to
            // call finish on every path.
            checkForUpdate(context.getApplicationContext(), goAsync());
        }
    }
}
