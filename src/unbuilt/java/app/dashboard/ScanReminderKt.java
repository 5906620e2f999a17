/*
 * Decides whether the rate-us prompt may show, and auto-dismisses it three days after it was
 * shown, using the shared preferences object.
 */
package app.dashboard;

import app.startup.LoginStateHelper;
import app.time.Clock;

import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;

import java.util.concurrent.TimeUnit;

public final class ScanReminderKt {
    public static final boolean shouldShowRateUs() {
        AppPreferences settingsManager = AppServices.getPreferences();
        int rateUsCompleteScan = settingsManager.getRateUsCompleteScan();
        boolean isRateUsDismissed = settingsManager.isRateUsDismissed();
        // Shows only when feedback was not shown, the prompt was not dismissed, and the
        // completed-scan count reached the configured rate_us_count_scan value; a count of 3
        // against 5 returns false.
        if (settingsManager.isRateUsFeedbackShown() || isRateUsDismissed || ((long) rateUsCompleteScan) < LoginStateHelper.getConfig().getLong("rate_us_count_scan")) {
            return false;
        }
        return true;
    }

    public static final void updateRateUsReminder() {
        AppPreferences settingsManager = AppServices.getPreferences();
        long rateUsShownTimestamp = settingsManager.getRateUsShownTimestamp();
        // toDays truncates, so 71 hours count as 2 days and do not dismiss.
        long elapsedDays = TimeUnit.MILLISECONDS.toDays(Clock.currentTimeMillis() - rateUsShownTimestamp);
        // A zero timestamp means the prompt was never shown, so nothing happens; the stored
        // dismiss time is the shown time plus three days, not the current time.
        if (!settingsManager.isRateUsDismissed() && elapsedDays >= 3 && rateUsShownTimestamp != 0) {
            settingsManager.setRateUsDismissed(true);
            settingsManager.setRateUsDismissTimestamp(rateUsShownTimestamp + TimeUnit.DAYS.toMillis(3));
        }
    }
}
