/*
 * Links this app with a separate security package through static helpers. updateLicenseState reads
 * a license flag from that package's content provider, stores it in LicenseActivator and starts or
 * stops keep-alive work to match. isThirdPartyLicensed later reads that stored flag back.
 * openSecurityAppOrStore launches the installed package, or otherwise opens its store listing with
 * a referrer built by getUtmSourceName. trackScanEvent maps scan events to Firebase Analytics
 * event names.
 */
package com.lantavia.antivirus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import app.main.AnalyticsEvent;
import app.scanner.AppManager;
import app.window.NotificationHelper;
import compat.ColorResolver;
import jobs.WorkTask;

public final class SecurityAppHelper {

    /**
     * Does nothing unless ColorResolver.checkPermission returns 0 for the scan-info permission.
     * The provider's MIME type string carries the flag; a null or non-"true" type parses as false,
     * so the license status is stored as true.
     */
    public static void updateLicenseState(Context ctx) {
        if (ColorResolver.checkPermission(ctx, "com.lantavia.security.GET_SCAN_INFO")
                != 0) {
            return;
        }

        String avPackage = "content://com.lantavia.security.avfree";
        Uri uri = Uri.parse(avPackage);

        ContentResolver resolver = ctx.getContentResolver();
        String type = resolver.getType(uri);

        boolean free = Boolean.parseBoolean(type);
        LicenseActivator.getInstance().setThirdPartyLicenseStatus(!free);

        // Keep-alive handling runs only on API 26 and above. A free result stops the service.
        // Otherwise the worker is enqueued only when it is not already running, so repeated calls
        // do not stack duplicate requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (free) {
		    ctx.stopService(new Intent(ctx, KeepAliveAppService.class));
            } else if (!KeepAliveStartingWorker.isRunning(ctx)) {
                WorkTask work = KeepAliveStartingWorker.createWorkRequest();
                SharedUtils.getCrashReporter().log(
                        "BD_Utils - enqueue KeepAliveStartingWorker");
                WorkManagerUtilsKt.getSafeWMInstance(ctx).enqueue(work);
            }
        }
    }

    /**
     * Returns null when no activity can handle the VIEW intent for the URL. Callers must check for
     * null before starting the result.
     */
    public static Intent createUrlIntent(Context context, String url) {
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return resolveActivityIntent(context, urlIntent);
    }

    /**
     * Queries with flags 0 and returns the same intent object unchanged when at least one activity
     * matches.
     */
    private static Intent resolveActivityIntent(Context context,
                                                Intent targetIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager
                .queryIntentActivities(targetIntent, 0);
        if (list.isEmpty()) {
            return null;
        }
        return targetIntent;
    }

    /**
     * Partner names with either prefix are kept and tagged. For example, "zte_x" becomes
     * "from_avfree_zte_x". A null or any other name falls back to one fixed source string.
     */
    public static synchronized String getUtmSourceName() {
        String devicePartnerName = ServiceLocator.getPreferences()
                .getDevicePartnerName();
        if (devicePartnerName != null
                && (devicePartnerName.startsWith("archos") || devicePartnerName.startsWith("zte"))) {
            devicePartnerName = "from_avfree_" + devicePartnerName;
        } else {
            devicePartnerName = "AV_Free_new_design";
        }
        return devicePartnerName;
    }

    /**
     * Returns false when AppManager has no instance yet, rather than throwing.
     */
    public static boolean isSecurityAppInstalled() {
        AppManager appManager = AppManager.getInstance();
        return appManager != null
                && appManager
                    .isPackageInstalled("com.lantavia.security");
    }

    /**
     * Returns false only when notifications are off app-wide, or on API 26+ when a channel with
     * this id has importance NONE. A null id, an unknown id, or an older API all return true.
     */
    public static boolean isNotificationChannelEnabled(String channelId) {
        if (!NotificationHelper
                .getInstance(BDApplication.instance.getApplicationContext())
                .areNotificationsEnabled()) {
            return false;
        }
        if (channelId != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<NotificationChannel> notificationChannels =
                        NotificationHelper
                                .getInstance(BDApplication.instance.getApplicationContext())
                                .getNotificationChannels();

                for (NotificationChannel notificationChannel : notificationChannels) {
                    if (notificationChannel != null && notificationChannel.getId().equals(channelId)) {
                        return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when the package is installed and the stored third-party status is false.
     */
    public static boolean isThirdPartyLicensed() {
        LicenseActivator activator = LicenseActivator.getInstance();
        if (isSecurityAppInstalled() && !activator.getThirdPartyLicenseStatus()) {
            return true;
        }
        return false;
    }

    /**
     * A launch intent is used only when the package is installed and actually has a launcher
     * entry. Otherwise the method falls through to the store path.
     */
    public static void openSecurityAppOrStore(AnalyticsEvent event, Context ctx, String redirect) {
        Intent intent;
        if (isSecurityAppInstalled()) {
            intent = ctx.getPackageManager()
                    .getLaunchIntentForPackage("com.lantavia.security");
            if (intent != null) {
                trackScanEvent(AnalyticsEvent.DIALOG_HAVE_BMS_ACTIVATED_LAUNCH, ctx);
                ctx.startActivity(intent);
                return;
            }
        }

        // Without a connection it shows a toast and returns before any analytics event or store
        // intent is sent.
        if (!BDUtils.isInternetOn(ctx)) {
            SharedUtils.makeToast(ctx, ctx.getString(R.string.scan_activity_NoInternet), false, true);
            return;
        }

        String utmSource = getUtmSourceName();
        trackScanEvent(event, ctx);
        // The encoded = and & (%3D, %26) keep utm_source and utm_campaign inside the single
        // referrer parameter. The market scheme is tried first, then the store web page, and
        // nothing opens if neither resolves.
        String openInsideApp = "market://details?id=com.lantavia.security&referrer=utm_source%3D" + utmSource + "%26utm_campaign%3D" + redirect;
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openInsideApp));
        // NEW_TASK lets a non-activity context start the store activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(intent);
        } else {
            String openInBrowser = "https://play.google.com/store/apps/details?id=com.lantavia.security&referrer=utm_source%3D" + utmSource + "%26utm_campaign%3D" + redirect;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openInBrowser));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Several start events share the "start_scan" name. Unlisted events log nothing. A null event
     * makes the switch throw, and the catch reports it instead of letting it propagate.
     */
    public static void trackScanEvent(AnalyticsEvent event, Context ctx) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        try {
            switch (event) {
                case START_SCAN_INFECTED:
                case START_SCAN_NOT_FULL:
                case START_SCAN_SAFE:
                    mFirebaseAnalytics.logEvent("start_scan", new Bundle());
                    return;
                case STOP_SCAN_CANCEL:
                    mFirebaseAnalytics.logEvent("stop_scan", new Bundle());
                    return;
                case STOP_SCAN_HTTP_ERROR:
                    mFirebaseAnalytics.logEvent("scan_error", new Bundle());
                    return;
                case START_SCAN_AGAIN:
                    mFirebaseAnalytics.logEvent("start_scan", new Bundle());
                    return;
                case FINISH_SCAN_OK:
                    mFirebaseAnalytics.logEvent("scan_ok", new Bundle());
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            BDApplication.logger.report(e);
            BDUtils.logDebugError(null, "Error SetAnalytics - BaseActivity" + e.toString());
        }
    }
}
