/*
 * ScanListener (the scanner's CommonUtils) implementation that feeds the app's event tracker and drives the rate-us card
 * counters stored in AppPreferences. Because isAvailable returns true,
 * ServiceLocator.getPreferences runs the ScanPrefs migration.
 */
package app.features;

import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.ec.EventTracker;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kotlin.jvm.internal.Intrinsics;

import time.Clock;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.scanner.ScanListener;

public final class AnalyticsReporter implements ScanListener {
    private final AppPreferences engine = AppServices.getPreferences();

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void checkRateUsPrompt() {
        long startViewTimestamp = this.engine.getRateUsDismissTimestamp();
        long currentTimestamp = Clock.currentTimeMillis();
        long diffTimestamp = currentTimestamp - startViewTimestamp;

        // After a dismissal, the card is re-armed only when three things hold: at least
        // rate_us_delta_time days have passed, the dismiss timestamp is non-zero, and the card has
        // been shown fewer than 3 times. E.g. with 7 days, a dismissal 8 days ago and 2 showings,
        // the counters are reset and the scan count is set to 1.
        if (this.engine.isRateUsDismissed()) {
            boolean isEnoughTimeSinceDismissClick =
                    diffTimestamp >= TimeUnit.DAYS.toMillis(FirebaseRemoteConfig.getInstance().getLong("rate_us_delta_time"));
            int countShowingNotifications = this.engine.getRateUsCountShowingCard();
            boolean isFirstTimeAfterLogIn = startViewTimestamp == 0L;
            if (isEnoughTimeSinceDismissClick && !isFirstTimeAfterLogIn && countShowingNotifications < 3) {
                this.engine.setRateUsDismissed(false);
                this.engine.setRateUsDismissTimestamp(0L);
                this.engine.setRateUsShownTimestamp(0L);
                this.engine.setRateUsCompleteScan(1);
            }
        } else {
            // Counts this scan. The card is marked shown only when the count equals
            // rate_us_count_scan exactly; e.g. with 3, a stored 2 becomes 3, which records the
            // timestamp and one more showing, while later scans pass the threshold without marking
            // again.
            int numberOfScansCompletedSinceLaunch = this.engine.getRateUsCompleteScan() + 1;
            int scansNeededBeforeShowingCard = (int) FirebaseRemoteConfig.getInstance().getLong("rate_us_count_scan");
            if (numberOfScansCompletedSinceLaunch == scansNeededBeforeShowingCard) {
                this.engine.setRateUsShownTimestamp(Clock.currentTimeMillis());
                int countShowingCard = this.engine.getRateUsCountShowingCard();
                this.engine.setRateUsCountShowingCard(countShowingCard + 1);
            }
            this.engine.setRateUsCompleteScan(numberOfScansCompletedSinceLaunch);
        }
    }

    @Override
    public void reportOnDemandScan(long duration, int fileCount, int threatsFound, Map<String, Integer> infectionTypesCount) {
        Intrinsics.checkNotNullParameter(infectionTypesCount, "infectionTypesCount");
        // The numbers are sent as decimal strings under the on_demand label.
        EventTracker.Companion.getInstance().trackOnDemandScanRan(
                "on_demand",
                String.valueOf(duration),
                String.valueOf(fileCount),
                String.valueOf(threatsFound),
                infectionTypesCount
        );
    }

    @Override
    public void reportSharedPrefsUpdated() {
        // Called by ScanPrefs.migrateOldPrefs after the old preferences have been copied.
        EventTracker.Companion eventTracker = EventTracker.Companion;
        eventTracker.getInstance().trackSettingChanged(
                "shared_prefs",
                "updated",
                "-"
        );
    }
}
