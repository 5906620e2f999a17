/*
 * Decides whether the rate-us prompt may appear and marks an unanswered prompt as dismissed, using
 * flags and counters kept in the shared preferences.
 */
package app.dashboard

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lantavia.antivirus.AppServices
import time.Clock
import java.util.concurrent.TimeUnit

fun postponeTrialReminder() {
    val pref = AppServices.getPreferences()
    val timestamp = pref.rateUsShownTimestamp
    val currentTime = Clock.currentTimeMillis()

    val diff = currentTime - timestamp
    val daysDiff = TimeUnit.MILLISECONDS.toDays(diff)

    // Acts only on a prompt that was shown (timestamp not 0) at least three whole days ago and is
    // not yet dismissed. The dismiss time is set to three days after the prompt was shown, not to
    // now.
    if (!pref.isRateUsDismissed && daysDiff >= 3 && timestamp != 0L) {
        pref.setRateUsDismissed(true)
        pref.setRateUsDismissTimestamp(timestamp + TimeUnit.DAYS.toMillis(3))
    }
}

fun shouldShowRateUs(): Boolean {
    val pref = AppServices.getPreferences()
    val scansCount = pref.rateUsCompleteScan
    val isDismissed = pref.isRateUsDismissed

    return !pref.isRateUsFeedbackShown && !isDismissed &&
        scansCount >= FirebaseRemoteConfig.getInstance().getLong("rate_us_count_scan")
}
