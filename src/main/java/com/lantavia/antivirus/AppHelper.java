/*
 * Static helpers for working with the separate security app. They check whether it is installed or
 * licensed, open it or its store page with campaign referrer data, and keep KeepAliveAppService
 * running while that app does not report free status. ensureKeepAliveService writes the
 * third-party license status that isThirdPartyLicensed later reads. trackScanEvent maps
 * scan-related events to Firebase event names, and openSecurityAppOrStore calls it too.
 */
package com.lantavia.antivirus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.startup.AnalyticsEvent;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;

import app.scanner.AppManager;

@SuppressWarnings("PMD.ConsecutiveLiteralAppends") // it is fine for StringBuilder to have consecutive ".append(String)"
public final class AppHelper {

    public static void ensureKeepAliveService(Context ctx) {
        // Nothing happens unless the app holds the other app's scan-info permission.
        if (ContextCompat.checkSelfPermission(ctx, "com.lantavia.security.GET_SCAN_INFO") == PackageManager.PERMISSION_GRANTED) {
            // The provider's reply to getType carries the free status. Boolean.parseBoolean yields
            // true only for "true" in any case, so a null reply counts as not free: the
            // third-party status is set to true and a restart worker is queued.
            String avFreeStatus = ctx.getContentResolver().getType(Uri.parse("content://com.lantavia.security.avfree"));
            LicenseActivator activator = LicenseActivator.getInstance();
            boolean isAvFree = Boolean.parseBoolean(avFreeStatus);
            activator.setThirdPartyLicenseStatus(!isAvFree);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isAvFree) {
                    // When the other app reports free status, the keep-alive service is stopped;
                    // otherwise a restart worker is queued only if none is already running or
                    // enqueued.
                    ctx.stopService(new Intent(ctx, KeepAliveAppService.class));
                } else {
                    if (!KeepAliveStartingWorker.isRunning(ctx)) {
                        OneTimeWorkRequest workRequest = KeepAliveStartingWorker.createWorkRequest();
                        SharedUtils.getCrashReporter().log("BD_Utils - enqueue KeepAliveStartingWorker");
                        WorkManagerUtilsKt.getSafeWMInstance(ctx).enqueue(workRequest);
                    }
                }
            }
        }
    }

    public static Intent createViewIntent(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return resolveIntent(ctx, intent);
    }

    private static Intent resolveIntent(Context ctx, Intent intent) {
        // Returns the intent only when at least one activity can handle it, otherwise null, so
        // callers must check before starting it.
        return !ctx.getPackageManager().queryIntentActivities(intent, 0).isEmpty() ? intent : null;
    }

    /**
     * Synchronized on the AppHelper class. A partner name starting with either listed prefix gives
     * "from_avfree_" plus the full name; any other name, or null, gives the default tag.
     */
    public synchronized static String getSourceTag() {
        String partner = AppServices.getPreferences().getDevicePartnerName();
        if(partner != null && (partner.startsWith("archos") || partner.startsWith("zte"))) {
            return "from_avfree_" + partner;
        }
        return "AV_Free_new_design";
    }

    public static boolean isSecurityAppInstalled(){
        AppManager packageResolver = AppManager.getInstance();
        // A null resolver instance counts as not installed.
        return packageResolver != null && packageResolver.isPackageInstalled("com.lantavia.security");
    }

    public static boolean isNotificationChannelEnabled(String channelId) {
        // When notifications are off for the app, the answer is false for every channel, before
        // channelId is even considered.
        if (!NotificationManagerCompat.from(BDApplication.instance.getApplicationContext()).areNotificationsEnabled()) {
            return false;
        }
        // A null id asks only about notifications as a whole.
        if (channelId == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            List<NotificationChannel> channels = NotificationManagerCompat.from(BDApplication.instance.getApplicationContext()).getNotificationChannels();
            // Only a matching channel set to IMPORTANCE_NONE reports false. An unknown id, or any
            // id below Android 8, reports true.
            for (NotificationChannel channel : channels) {
                if (channel != null && channel.getId().equals(channelId)) {
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
        }
        return true;
    }

    public static boolean isThirdPartyLicensed() {
        LicenseActivator activator = LicenseActivator.getInstance();
        // True only when the security app is installed and the stored status is false;
        // ensureKeepAliveService writes that status as the negation of the free flag.
        return isSecurityAppInstalled() && !activator.getThirdPartyLicenseStatus();
    }

    public static void openSecurityAppOrStore(AnalyticsEvent analyticsEvent, Context ctx, String utmCampaign) {
        // launch the security app directly when it is installed
        if (isSecurityAppInstalled()) {
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("com.lantavia.security");
            if (intent != null) {
                // The launch is tracked and the method returns before the network check, so an
                // installed app opens even offline.
                trackScanEvent(AnalyticsEvent.DIALOG_HAVE_BMS_ACTIVATED_LAUNCH, ctx);
                ctx.startActivity(intent);
                return;
            }
        }
        // When offline, a toast is shown and no store intent or analytics event is produced.
        if (!BDUtils.isInternetOn(ctx)) {
            SharedUtils.makeToast(ctx, ctx.getString(R.string.scan_activity_NoInternet), false, true);
            return;
        }

        Intent resolvedIntent;
        String sourceTag = getSourceTag();
        trackScanEvent(analyticsEvent, ctx);

        // The referrer value percent-encodes '=' as %3D and '&' as %26 so it stays a single query
        // parameter. With the default source tag and campaign "c1" it reads
        // utm_source%3DAV_Free_new_design%26utm_campaign%3Dc1. utmCampaign is appended unencoded,
        // and a null campaign becomes the text "null".
        StringBuilder googlePlayLinkBuilder = new StringBuilder("https://play.google.com/store/apps/details?id=com.lantavia.security");
        googlePlayLinkBuilder.append("&referrer=utm_source%3D");
        googlePlayLinkBuilder.append(sourceTag);
        googlePlayLinkBuilder.append("%26utm_campaign%3D");
        googlePlayLinkBuilder.append(utmCampaign);

        StringBuilder deepLinkBuilder = new StringBuilder("market://details?id=com.lantavia.security");
        deepLinkBuilder.append("&referrer=utm_source%3D");
        deepLinkBuilder.append(sourceTag);
        deepLinkBuilder.append("%26utm_campaign%3D");
        deepLinkBuilder.append(utmCampaign);

        // prefer the store app, fall back to the web store page
        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkBuilder.toString()));
        // NEW_TASK lets the intent start from a context that is not an Activity.
        appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (appStoreIntent.resolveActivity(ctx.getPackageManager()) != null) {
            resolvedIntent = appStoreIntent;
        } else {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayLinkBuilder.toString()));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (webIntent.resolveActivity(ctx.getPackageManager()) != null) {
                resolvedIntent = webIntent;
            } else {
                // If neither the market URI nor the web URL resolves, the method returns silently.
                return;
            }
        }
        if (resolvedIntent != null) {
            ctx.startActivity(resolvedIntent);
        }
    }

    public static void trackScanEvent(AnalyticsEvent analyticsEvent, Context ctx) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        try {
            // A null event makes the switch throw NullPointerException, which the catch reports
            // instead of propagating. Events not listed log nothing, and several START_ values
            // share the name "start_scan".
            switch (analyticsEvent) {
                case START_SCAN_INFECTED:
                    firebaseAnalytics.logEvent("start_scan", new Bundle());
                    break;
                case START_SCAN_NOT_FULL:
                    firebaseAnalytics.logEvent("start_scan", new Bundle());
                    break;
                case START_SCAN_SAFE:
                    firebaseAnalytics.logEvent("start_scan", new Bundle());
                    break;
                case STOP_SCAN_CANCEL:
                    firebaseAnalytics.logEvent("stop_scan", new Bundle());
                    break;
                case STOP_SCAN_HTTP_ERROR:
                    firebaseAnalytics.logEvent("scan_error", new Bundle());
                    break;
                case START_SCAN_AGAIN:
                    firebaseAnalytics.logEvent("start_scan", new Bundle());
                    break;
                case FINISH_SCAN_OK:
                    firebaseAnalytics.logEvent("scan_ok", new Bundle());
                    break;
            }
        } catch (Exception e) {
            BDApplication.crashReporter.report(e);
            BDUtils.logDebugError(null, "Error SetAnalytics - BaseActivity" + e.toString());
        }
    }
}
