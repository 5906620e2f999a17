/*
 * Builds and posts notifications through NotificationCompat and NotificationManagerCompat, and answers
 * questions about notification permission and channels. Each show method first checks
 * isNotificationChannelEnabled, shares getBuilder for common fields, adds its extras such as
 * full-screen, progress or action buttons, and posts under the caller's notificationId. A disabled
 * app or channel only produces a debug log. The foreground-service path creates its own
 * low-importance channel on demand before building. Below API 26 the channel queries fall back to
 * fixed answers: enabled, created, zero disabled and -1000 importance.
 */
package com.bd.android.shared.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.R;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for showing Notifications
 */
public final class NotificationsUtils {

    /**
     * Tag for the debug lines logged when a notification is skipped.
     */
    public static final String TAG = NotificationsUtils.class.getSimpleName();

    /**
     * Zero marks an unset resource: a zero colour is never applied, and a zero icon in the
     * foreground builder is replaced by the app logo.
     */
    public static final int INVALID_NOTIFICATION_RES_ID = 0;
    /**
     * The builder posts to this literal id while createNotificationChannel creates the channel
     * whose id comes from R.string.FGND_SERVICES_ID, so the two must hold the same value.
     */
    public static final String FOREGROUND_SERVICES_ID = "FGND_SERVICES";

    /**
     * dummy group key for foreground notifications
     */
    private static final String GROUP_FOREGROUND_TRICK = "GroupWithoutSummaryTrick";

    /**
     * Shows a {@link Notification}. If setting the target Activity you should also make sure that
     * activity is registered. Make sure you pass an appropriate channel id
     */
    @SuppressLint("MissingPermission")
    public static void showNotification(@NonNull Context activity, String channelId, int notificationId,
                                        String contentText, String titleId, @DrawableRes int smallIconId,
                                        @ColorRes int colorResId, boolean dismissAfterTouch,
                                        boolean ongoing, boolean highPriority,
                                        PendingIntent targetActivity, PendingIntent dissmissIntent) {
        if (isNotificationChannelEnabled(channelId, activity)) {
            NotificationCompat.Builder builder = getBuilder(activity, channelId, contentText, titleId, smallIconId, colorResId, dismissAfterTouch, ongoing, highPriority, targetActivity, dissmissIntent);

            NotificationManagerCompat.from(activity).notify(notificationId, builder.build());
        } else {
            BDUtils.logDebugInfo(TAG, "Not showing showNotification. Notifications or Channel are not enabled");
        }
    }

    /**
     * Shows a full screen notification if possible
     */
    @SuppressLint("MissingPermission")
    public static void showNotification(@NonNull Context activity, String channelId, int notificationId,
                                        String contentText, String titleId, @DrawableRes int smallIconId,
                                        @ColorRes int colorResId, boolean dismissAfterTouch,
                                        boolean ongoing, boolean highPriority,
                                        PendingIntent targetActivity, PendingIntent dissmissIntent, boolean fullScreen) {
        if (isNotificationChannelEnabled(channelId, activity)) {
            NotificationCompat.Builder builder = getBuilder(activity, channelId, contentText, titleId, smallIconId, colorResId, dismissAfterTouch, ongoing, highPriority, targetActivity, dissmissIntent);
            // targetActivity doubles as the full-screen intent, so the same PendingIntent serves
            // both the tap and the full-screen launch.
            if (fullScreen) {
                builder.setPriority(Build.VERSION.SDK_INT >= 24 ? 4 : 2);
                builder.setFullScreenIntent(targetActivity, true);
            }
            NotificationManagerCompat.from(activity).notify(notificationId, builder.build());
        } else {
            BDUtils.logDebugInfo(TAG, "Not showing showNotification. Notifications or Channel are not enabled");
        }
    }

    /**
     * Shows and updates a {@link Notification} with a progress bar. If setting the target Activity
     * you should also make sure that activity is registered. Make sure you pass an appropriate
     * channel id
     */
    @SuppressLint("MissingPermission")
    public static void showProgressNotification(Context activity, String channelId, int notificationId,
                                                String contentText, String titleId, String subTextId,
                                                @DrawableRes int smallIconId, @ColorRes int colorResId,
                                                boolean dismissAfterTouch, PendingIntent targetActivityIntent,
                                                int maxProgress, int currentProgress, boolean infiniteProg) {
        if (isNotificationChannelEnabled(channelId, activity)) {
            // Only below Android O is the progress notification made non-dismissable; from O on
            // the user can swipe it away.
            boolean ongoing = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
            NotificationCompat.Builder builder = getBuilder(activity, channelId, contentText, titleId, smallIconId, colorResId, dismissAfterTouch, ongoing, false, targetActivityIntent, null);

            builder.setProgress(maxProgress, currentProgress, infiniteProg);
            // Despite its name, subTextId is already a String and is passed through unchanged.
            builder.setSubText(subTextId);

            NotificationManagerCompat.from(activity).notify(notificationId, builder.build());
        } else {
            BDUtils.logDebugInfo(TAG, "Not showing showProgressNotification. Notifications or Channel are not enabled");
        }
    }

    /**
     * Shows a {@link Notification} with an array of {@link NotificationCompat.Action} objects as buttons.
     * If setting the target Activity you should also make sure that activity is registered.
     * Make sure you pass an appropriate channel id.
     */
    @SuppressLint("MissingPermission")
    public static void showNotificationWithActionButtons(@NonNull Context activity, String channelId, int notificationId,
                                                         String contentText, String titleId, @DrawableRes int smallIconId,
                                                         @ColorRes int colorResId, boolean dismissAfterTouch,
                                                         boolean ongoing, PendingIntent targetActivity,
                                                         NotificationCompat.Action[] actionButtons, PendingIntent dissmissIntent) {
        if (isNotificationChannelEnabled(channelId, activity)) {
            NotificationCompat.Builder builder = getBuilder(activity, channelId, contentText, titleId, smallIconId, colorResId, dismissAfterTouch, ongoing, false, targetActivity, dissmissIntent);

            // A null array simply means no buttons; otherwise buttons are added in array order.
            if (actionButtons != null) {
                for (NotificationCompat.Action action : actionButtons) {
                    builder.addAction(action);
                }
            }

            NotificationManagerCompat.from(activity).notify(notificationId, builder.build());
        } else {
            BDUtils.logDebugInfo(TAG, "Not showing showNotificationWithActionButtons. Notifications or Channel are not enabled");
        }
    }


    /**
     * Shared setup for every show method. A colour is applied only when a non-zero colour resource
     * is passed and the IS_NOTIF_COLORIZED resource flag is true. A content intent is always set,
     * a delete intent only when one is given, and highPriority changes only visibility here.
     */
    private static NotificationCompat.Builder getBuilder(@NonNull Context activity, String channelId, String contentText, String titleId, @DrawableRes int smallIconId, @ColorRes int colorResId, boolean dismissAfterTouch, boolean ongoing, boolean highPriority, PendingIntent targetActivity, PendingIntent dissmissIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, channelId);

        builder.setContentText(titleId)
                .setContentTitle(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(titleId))
                .setSmallIcon(smallIconId)
                .setAutoCancel(dismissAfterTouch)
                .setOngoing(ongoing);

        if (colorResId != INVALID_NOTIFICATION_RES_ID) {
            if (activity.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED)) {
                builder.setColor(ContextCompat.getColor(activity, colorResId));
            }
        }

        if (targetActivity != null) {
            builder.setContentIntent(targetActivity);
        } else {
            // if no target activity, just set an empty one
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists only from API 23, and newer Android versions require a
            // mutability flag on every PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Every fallback uses request code 0 and an equal empty Intent, so they all share one
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
            builder.setContentIntent(PendingIntent.getActivity(activity, 0, new Intent(), flag));
        }

        if (dissmissIntent != null) {
            builder.setDeleteIntent(dissmissIntent);
        }

        if (highPriority) {
            builder.setVisibility(1);
        }

        return builder;
    }

    private static void createNotificationChannel(@NonNull Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        String channelId = context.getString(R.string.FGND_SERVICES_ID);
        // Below API 26 isChannelCreated returns true, so older devices return here as well.
        if (isChannelCreated(context, channelId)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channelList = new ArrayList<>();
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId,
                                                            context.getString(R.string.notif_cat_foreground_services),
                                                            importance);
            // The description resource is a template; {app_name_long} is replaced with the long
            // app name.
            channel.setDescription(context.getString(R.string.notif_cat_foreground_services_desc).replace("{app_name_long}", context.getString(R.string.app_name_long)));
            channelList.add(channel);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the channel is silently not created, and the next call
            // will try again.
            if (notificationManager != null) {
                notificationManager.createNotificationChannels(channelList);
            }
        }
    }

    /**
     * @return {@code boolean} Whether Notification Access is turned on for this context.
     */
    public static boolean hasNotificationsEnabled(@NonNull Context context) {
        // App-wide switch, independent of any single channel.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isNotificationPermissionGranted(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the notification permission if it is not granted yet
     *
     * @return true if the permission was requested
     */
    public static boolean requestNotificationPermission(Activity activity, int requestCode) {
        // Returns true only when a request was actually launched, so a false return means the
        // permission is already held or, below API 33, does not exist.
        if (Build.VERSION.SDK_INT >= 33 && !isNotificationPermissionGranted(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, requestCode);
            return true;
        }
        return false;
    }

    /**
     * Counts channels whose importance is none. Because isNotificationChannelEnabled returns false
     * for every channel while app notifications are off, three channels with one turned off give
     * 1, but give 3 when the app switch is off. The result is always 0 below API 26.
     */
    public static int numberOfChannelsDisabled(@NonNull Context context) {
        int disabled = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channelList = NotificationManagerCompat.from(context).getNotificationChannels();

            for (NotificationChannel it : channelList) {
                // Each check fetches the channel list again, so the cost grows with the square of
                // the channel count.
                if (it != null && !isNotificationChannelEnabled(it.getId(), context)) {
                    disabled++;
                }
            }
        }
        return disabled;
    }

    /**
     * @return the importance of the channel with the given id, or -1000 if it is not found
     */
    public static int getNotificationChannelImportance(@NonNull String channelId, @NonNull Context context) {
        // Sentinel kept when the id matches no channel, and always on devices below API 26.
        int importance = -1000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channelList = NotificationManagerCompat.from(context).getNotificationChannels();
            for (NotificationChannel it : channelList) {
                if (it != null && it.getId().equals(channelId)) {
                    importance = it.getImportance();
                    break;
                }
            }
        }
        return importance;
    }


    public static boolean isNotificationChannelEnabled(String channelId, @NonNull Context context) {
        // Starts as true, so an id that matches no channel counts as enabled, and below API 26
        // only the app-wide switch decides.
        boolean importance = true;
        if (hasNotificationsEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<NotificationChannel> channelList = NotificationManagerCompat.from(context).getNotificationChannels();
                for (NotificationChannel it : channelList) {
                    if (it != null && it.getId().equals(channelId)) {
                        // Only importance none counts as disabled; any other level, however low,
                        // is enabled.
                        importance = it.getImportance() != NotificationManager.IMPORTANCE_NONE;
                        break;
                    }
                }
            }
        } else {
            importance = false;
        }
        return importance;
    }

    /**
     * Only works on Android 8 and up
     */
    public static boolean isChannelCreated(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        return notificationManager != null && notificationManager.getNotificationChannel(channelId) != null;
    }

    /**
     * Returns a fallback Notification for Foreground Services
     */
    public static Notification getDefaultForegroundNotification(Context context) {
        // Uses null title and text and a zero icon, so every default in the five-argument overload
        // applies.
        return getForegroundServicesNotification(context, R.color.notification_icon_color).build();
    }

    /**
     * Returns a basic Foreground Services Notification using the provided text and icon.
     * You should prefer calling this method with your own values and not relying on the default
     * {@see getDefaultForegroundNotification()} value
     *
     * @param contentText  optional. use this if you want a certain text and not the provided by the Lib
     */
    public static Notification getForegroundNotification(Context context, String contentTitle, String contentText, int icon, int colorResId) {
        return getForegroundServicesNotification(context, contentTitle, contentText, icon, colorResId).build();
    }

    public static NotificationCompat.Builder getForegroundServicesNotification(@NonNull Context context, @ColorRes int colorResId) {
        return getForegroundServicesNotification(context, null, null, 0, colorResId);
    }

    public static NotificationCompat.Builder getForegroundServicesNotification(@NonNull Context context, String contentTitle, String contentText, int icon, @ColorRes int colorResId) {
        // The channel must exist before posting on API 26 and above; repeated calls return early
        // once it does.
        createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FOREGROUND_SERVICES_ID);
        if (contentText == null) {
            contentText = context.getString(R.string.notification_fg_service_content);
        }

        PackageManager pm = context.getPackageManager();
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The launch intent can be null when the package has no launcher entry; otherwise
        // CLEAR_TOP with SINGLE_TOP brings back the existing task instead of stacking a new
        // activity.
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, flag);

        if (contentTitle == null) {
            // Default title is a template filled with the company and app names; a caller-supplied
            // title is used as is.
            contentTitle = context.getString(R.string.notification_fg_service_title)
                    .replace("{company_name}", context.getString(R.string.company_name))
                    .replace("{app_name}", context.getString(R.string.app_name));
        }

        builder
                .setOngoing(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setVisibility(-1)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setSmallIcon(icon == INVALID_NOTIFICATION_RES_ID ? R.drawable.notification_app_logo : icon)
                .setShowWhen(false)
                .setContentIntent(pIntent);
        // All foreground notifications share this group key, and no summary is ever posted for it.
        builder.setGroup(GROUP_FOREGROUND_TRICK);
        builder.setGroupAlertBehavior(1);

        // Same colour rule as getBuilder: a non-zero resource and the IS_NOTIF_COLORIZED flag are
        // both required.
        if (colorResId != INVALID_NOTIFICATION_RES_ID) {
            if (context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED)) {
                builder.setColor(ContextCompat.getColor(context, colorResId));
            }
        }

        return builder;
    }

}
