/*
 * Posts a high-priority notification when the observed scan count reaches 10, 50 or 100. It does
 * so only while the stored malware count is 0, and only for a count above the last milestone
 * already notified. The observer is built once per instance and exposed through getListener so it
 * can be registered. The last notified milestone is kept in preferences, so each milestone fires
 * at most once across instances, and after 100 the observer removes itself from the database scan
 * counter.
 */
package app.dashboard;

import android.content.Context;

import androidx.lifecycle.Observer;

import app.core.ServiceLocator;
import app.features.HighPriorityNotifier;

import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.R;

import kotlin.jvm.internal.Intrinsics;

public final class ScanCounterNotifier {
    private final Observer<Long> listener;

    public ScanCounterNotifier(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ScanCounterNotifier scanCounterNotifier = this;
        // Built once and kept in a field, so the same Observer instance can later be passed to
        // removeObserver; a freshly created lambda would not match it.
        this.listener = count -> listener$lambda$0(scanCounterNotifier, context, (long) count);
    }

    private static final void listener$lambda$0(ScanCounterNotifier scanCounterNotifier, Context context, long count) {
        scanCounterNotifier.notifyCounter(context, count);
    }

    public final Observer<Long> getListener() {
        return this.listener;
    }

    public final void notifyCounter(Context context, long count) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Both checks read persisted preferences: last notified 10 and a count of 50 with no
        // malware pass, while a second count of 10 fails because 10 is not below 10.
        if (AppServices.getPreferences().getLastCounterNotification() < count && AppServices.getPreferences().getMalwareCount() == 0) {
            // Only exact milestone values notify; counts in between pass the guard but do nothing.
            if (count == 10) {
                HighPriorityNotifier companion = HighPriorityNotifier.INSTANCE;
                String string = context.getString(R.string.scan_counter_10_notification_title);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                String string2 = context.getString(R.string.scan_counter_10_notification_subtitle);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                // Each milestone passes its own id string, here "scan_counter_10", alongside the
                // shared "malware_scanner" value.
                companion.showHighPriority(context, string, string2, "malware_scanner", "scan_counter_10");
                // Recording the milestone makes the guard reject any later count of 10 or less.
                AppServices.getPreferences().setLastCounterNotification(10);
            } else if (count == 50) {
                HighPriorityNotifier companion2 = HighPriorityNotifier.INSTANCE;
                String string3 = context.getString(R.string.scan_counter_50_notification_title);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                String string4 = context.getString(R.string.scan_counter_50_notification_subtitle);
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                companion2.showHighPriority(context, string3, string4, "malware_scanner", "scan_counter_50");
                AppServices.getPreferences().setLastCounterNotification(50);
            } else if (count == 100) {
                HighPriorityNotifier companion3 = HighPriorityNotifier.INSTANCE;
                String string5 = context.getString(R.string.scan_counter_100_notification_title);
                Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                String string6 = context.getString(R.string.scan_counter_100_notification_subtitle);
                Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
                companion3.showHighPriority(context, string5, string6, "malware_scanner", "scan_counter_100");
                AppServices.getPreferences().setLastCounterNotification(100);
                // Last milestone reached: stop listening to the scan counter
                ServiceLocator.getDbHelper(context).getScanCounter().removeObserver(this.listener);
            }
        }
    }
}
