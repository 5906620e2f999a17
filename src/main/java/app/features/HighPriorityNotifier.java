/*
 * Singleton that posts a notification under the HIGH_PRIORITY key and then logs a shown event. A
 * tap opens MainActivity with the subfeature, and a dismissal goes through
 * DismissNotificationReceiver. It also holds the PendingIntent flag sets chosen by SDK level,
 * which NotificationsHandlerImpl reuses.
 */
package app.features;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import com.bd.android.shared.notifications.NotificationsUtils;
import com.lantavia.antivirus.MainActivity;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.ec.EventTracker;
import com.lantavia.antivirus.receivers.DismissNotificationReceiver;

public final class HighPriorityNotifier {
    public static final HighPriorityNotifier INSTANCE = new HighPriorityNotifier();

    /**
     * Each flag set takes one value on API 23 and later and another below it, and both are fixed
     * when the class loads.
     */
    private static final int pendingFlagsLegacy = Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728;
    private static final int pendingFlags = Build.VERSION.SDK_INT >= 23 ? 335544320 : 268435456;

    private HighPriorityNotifier() {
    }


    private final PendingIntent createContentIntent(Context context, String subfeature) {
        Intent notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.putExtra("notif_extra", subfeature);

        // The request code is the current time truncated to int. Successive calls therefore get
        // different codes and a new PendingIntent carrying their own subfeature extra, instead of
        // matching an earlier one.
        PendingIntent appIntent = PendingIntent.getActivity(
                context,
                (int) System.currentTimeMillis(),
                notifyIntent,
                pendingFlags
        );
        Intrinsics.checkNotNullExpressionValue(appIntent, "getActivity(...)");

        return appIntent;
    }

    private final void logShown(String feature, String subfeature) {
        EventTracker.Companion eventTracker = EventTracker.Companion;
        eventTracker.getInstance().trackNotificationShown(
                feature,
                subfeature,
                "shown",
                "HIGH_PRIORITY"
        );
    }

    public final void showHighPriority(Context context, String title, String message, String feature, String subfeature) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(feature, "feature");
        Intrinsics.checkNotNullParameter(subfeature, "subfeature");

        // A null context shows nothing and logs nothing; the shown event is logged only after
        // showNotification returns.
        if (context != null) {
            NotificationsUtils.showNotification(
                    context,
                    "HIGH_PRIORITY",
                    0,
                    title,
                    message,
                    R.drawable.notification_app_logo,
                    R.color.notification_icon_color,
                    true,
                    false,
                    true,
                    INSTANCE.createContentIntent(context, subfeature),
                    DismissNotificationReceiver.Companion.createDismissIntent(context, feature, subfeature)
            );

            INSTANCE.logShown(feature, subfeature);
        }
    }

    public final int getPendingFlags() {
        return pendingFlags;
    }

    public final int getPendingFlagsLegacy() {
        return pendingFlagsLegacy;
    }
}
