/*
 * NotificationsHandler implementation that posts the scanner's notifications under the SECURITY
 * key: id 1202 for installed-without-internet, 1200 for scan progress and 1201 for the scan
 * result. Each id is also used as its PendingIntent request code. Taps open MainActivity through
 * createIntent, dismissals route through DismissNotificationReceiver, and shown events go to
 * EventTracker. The result notification cancels the progress one first.
 */
package app.features;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.notifications.NotificationsUtils;
import com.lantavia.antivirus.MainActivity;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.ec.EventTracker;
import com.lantavia.antivirus.receivers.DismissNotificationReceiver;

import app.core.NotificationsHandler;
import app.core.PackageUtilsKt;

import kotlin.Pair;

public final class NotificationsHandlerImpl implements NotificationsHandler {
    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity rather than stacking a new
     * one. The source extra carries a label per notification, and START_FROM_NOTIFICATION marks
     * the launch.
     */
    private final Intent createIntent(Context context, String source) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("source", source);
        intent.putExtra("START_FROM_NOTIFICATION", true);

        return intent;
    }

    @Override
    public void onStart(Context context) {
        // This only checks that context is non-null; no notification is posted here.
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public void showInstalledWithoutInternet(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Request code 1202 matches the notification id, which keeps this PendingIntent separate
        // from the progress and result ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                1202,
                createIntent(context, "app_installed_no_internet_notif"),
                HighPriorityNotifier.INSTANCE.getPendingFlags()
        );

        PendingIntent mDismissAction = DismissNotificationReceiver.Companion.createDismissIntent(
                context,
                "malware_scanner",
                "app_installed_no_internet_notification"
        );

        NotificationsUtils.showNotification(
                context,
                "SECURITY",
                1202,
                context.getString(R.string.app_name_long),
                context.getString(R.string.app_installed_with_no_internet),
                R.drawable.notification_app_logo,
                R.color.notification_icon_color,
                true,
                false,
                false,
                pendingIntent,
                mDismissAction
        );

        EventTracker.Companion eventTracker = EventTracker.Companion;
        eventTracker.getInstance().trackNotificationShown(
                "malware_scanner",
                "app_installed_no_internet_notification",
                "shown",
                "SECURITY"
        );
    }

    @Override
    public void showScanProgress(Context context, int progress) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Progress is raised to at least 1, so 0 or negative values show 1 of 100; values over 100
        // pass through unchanged.
        int progressFixed = Math.max(progress, 1);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                1200,
                createIntent(context, "scan_in_progress_notif"),
                HighPriorityNotifier.INSTANCE.getPendingFlags()
        );
        // The same id 1200 is posted on every update, and showScanResult cancels it by that id.
        NotificationsUtils.showProgressNotification(
                context,
                "SECURITY",
                1200,
                context.getString(R.string.app_name_long),
                context.getString(R.string.notification_scan_in_progress),
                context.getString(R.string.notification_scan_progress, progressFixed),
                R.drawable.notification_app_logo,
                R.color.notification_icon_color,
                false,
                pendingIntent,
                100,
                progressFixed,
                false
        );
    }

    @Override
    public void showScanResult(Context context, Intent resultIntent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(resultIntent, "resultIntent");
        // The progress notification is cancelled before the result checks, so it goes away even
        // when the result extras are missing.
        PackageUtilsKt.cancelNotification(1200, context);
        String text = resultIntent.getStringExtra("text_result_scan");
        // Both text_result_scan and scan_status must be present; otherwise no result notification,
        // toast or event is produced.
        if (text != null) {
            String scanStatus = resultIntent.getStringExtra("scan_status");
            if (scanStatus != null) {
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        1201,
                        createIntent(context, "scan_finished_notif"),
                        HighPriorityNotifier.INSTANCE.getPendingFlags()
                );

                // scan_status is passed to both the dismiss action and the shown event, so both
                // carry the scan outcome.
                PendingIntent mDismissAction = DismissNotificationReceiver.Companion.createDismissIntent(
                        context,
                        "malware_scanner",
                        "scan_finished",
                        new Pair<String, String>("scan_status", scanStatus)
                );

                NotificationsUtils.showNotification(
                        context,
                        "SECURITY",
                        1201,
                        context.getString(R.string.app_name_long),
                        text,
                        R.drawable.notification_app_logo,
                        R.color.notification_icon_color,
                        true,
                        false,
                        false,
                        pendingIntent,
                        mDismissAction
                );
                Pair[] extras = new Pair[] {new Pair<String, String>("scan_status", scanStatus)};
                // The same text is also shown as a toast alongside the notification.
                SharedUtils.makeToast(context, text, true, false);
                EventTracker.Companion.getInstance().trackNotificationShown(
                        "malware_scanner",
                        "scan_finished",
                        "shown",
                        "SECURITY",
                        extras
                );
            }
        }
    }
}
