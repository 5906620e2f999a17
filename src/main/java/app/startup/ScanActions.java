package app.startup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import app.antivirus.notify.ThreatNotifier;
import app.scanner.ThreatResources;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.bd.android.shared.notifications.NotificationsUtils;
import com.lantavia.antivirus.MainActivity;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.workers.ScanNotScannedAppsWorker;

/**
 * What the user sees of background scans: the on-install result, the on-mount progress and
 * summary; and the rescan of what a failed scan missed. A threat notification opens the app with
 * its source, which leads to the threats list.
 */
public final class ScanActions {
    private static final String CHANNEL = "APP_STATE";
    private static final int ID_NEW_INFECTION = 1010;
    private static final int ID_MOUNT_SCAN = 1011;

    private ScanActions() {
    }

    public static String getInstallScanMessage(Context context, String appName) {
        return context.getString(R.string.install_scan_not_scanned, appName);
    }

    /**
     * A clean on-install result is told with a toast; packageName is not needed for it.
     */
    public static void notifyInstallScanResult(Context context, String packageName, String appName, int result, String threatName) {
        SharedUtils.makeToast(context, context.getString(R.string.install_scan_clean, appName), false, false);
    }

    /**
     * The notification id is the package's hash, so a removal of the package can cancel it.
     */
    public static void notifyInstallScanThreat(Context context, String packageName, String appName, int result, String threatName, boolean quarantine) {
        String text = context.getString(R.string.install_scan_threat, appName,
                context.getString(ThreatResources.getThreatNameId(threatName)));
        Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Action[] actions = {new NotificationCompat.Action(0,
                context.getString(R.string.malware_notification_uninstall),
                PendingIntent.getActivity(context, BDHashing.hash_String(packageName), uninstall, PendingIntent.FLAG_IMMUTABLE))};
        NotificationsUtils.showNotificationWithActionButtons(context, CHANNEL, BDHashing.hash_String(packageName),
                context.getString(R.string.malware_notification_on_access_dialog_title), text,
                R.drawable.notification_app_logo, 0, true, false, openApp(context, "malware_dialog"), actions, null);
    }

    /**
     * 1: the storage scan runs (an ongoing notification); 2 finished, 3 failed: it is removed.
     */
    public static void updateMountScanState(Context context, int state) {
        if (state == 1) {
            NotificationsUtils.showNotification(context, CHANNEL, ID_MOUNT_SCAN, context.getString(R.string.app_name_long),
                    context.getString(R.string.mount_scan_in_progress), R.drawable.notification_app_logo, 0, false, true, false,
                    openApp(context, null), null);
        } else {
            NotificationManagerCompat.from(context).cancel(ID_MOUNT_SCAN);
        }
    }

    /**
     * flags holds the highest-priority threat code of the new detections (see ThreatNotifier).
     */
    public static void notifyNewInfection(Context context, int flags, String source) {
        int textRes = ThreatNotifier.mapCodeToResource(flags);
        NotificationsUtils.showNotification(context, CHANNEL, ID_NEW_INFECTION,
                context.getString(R.string.malware_notification_on_mount_dialog_title),
                context.getString(textRes != 0 ? textRes : R.string.malware_notification_on_mount_malicious),
                R.drawable.notification_app_logo, 0, true, false, true, openApp(context, source), null);
    }

    /**
     * The network is back while an on-install or on-mount scan is still owed (a false flag): the
     * apps and storage they missed are scanned by ScanNotScannedAppsWorker, one run at a time.
     */
    public static void scheduleConnectivityReminders(Context context, boolean realtimeActive, boolean updateAllowed) {
        Data input = new Data.Builder().putBoolean("on_install", realtimeActive).putBoolean("on_mount", updateAllowed).build();
        WorkManagerUtilsKt.getSafeWMInstance(context).enqueueUniqueWork("scan_not_scanned_apps", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(ScanNotScannedAppsWorker.class).setInputData(input).build());
    }

    private static PendingIntent openApp(Context context, String source) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (source != null) {
            intent.putExtra("source", source);
            intent.putExtra("START_FROM_NOTIFICATION", true);
        }
        int requestCode = source != null ? source.hashCode() : 0;
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
