/*
 * Wraps the private SharedPreferences file "antivirus_free_prefs" with typed accessors for
 * campaign data, rate-us and upsell state, timestamps, and keep-alive restart bookkeeping. Every
 * write uses apply(), which updates the in-memory values at once and persists asynchronously, so a
 * read straight after a write in the same process sees the new value. A few methods go outside the
 * file: EULA state lives in SharedUtils, the analytics switch updates EventTracker and Firebase
 * together, and isQuarantineRefreshDue compares against another preferences store from
 * ServiceLocator.
 */
package com.lantavia.antivirus;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.ServiceLocator;
import app.features.TimeUtils;

import com.lantavia.antivirus.ec.EventTracker;
import com.bd.android.shared.SharedUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import time.Clock;

public class AppPreferences {
    /**
     * context is kept for the SharedUtils, Firebase and ServiceLocator calls.
     */
    private SharedPreferences prefs;
    private Context context;

    /**
     * Package-private, so instances can be created only within this package.
     */
    AppPreferences(Context ctx) {
        prefs = ctx.getSharedPreferences("antivirus_free_prefs", Context.MODE_PRIVATE);
        context = ctx;
    }

    public int getShareType() {
        return prefs.getInt("PREF_SHARE_TYPE", 0);
    }

    /**
     * Same check as hasStoredValue and hasEntry: true whenever the key exists, whatever its type
     * or value.
     */
    public boolean hasPreference(String keyAntivirusCampaignLink) {
        return prefs.contains(keyAntivirusCampaignLink);
    }

    public String getUtmCampaign() {
        return prefs.getString("PREF_UTM_CAMPAIGN", null);
    }

    public boolean hasStoredValue(String key) {
        return prefs.contains(key);
    }

    public String getUtmMedium() {
        return prefs.getString("PREF_UTM_MEDIUM", null);
    }

    public String getUtmSource() {
        return prefs.getString("PREF_UTM_SOURCE", null);
    }

    public int getVpnUpsellType() {
        return prefs.getInt("PREF_VPN_UPSELL_TYPE", 0);
    }

    public boolean getInstallReferrer() {
        return prefs.getBoolean("PREF_INSTALL_REFERRER", false);
    }

    /**
     * Attempts are counted within a window. When TimeUtils.isWithinInterval rejects the gap since
     * the last restart, the count is reset before one is added. For example, 3 stored attempts
     * with a stale timestamp give 0 and then 1, while a recent timestamp gives 4. The timestamp is
     * rewritten afterwards, so the next call measures from this one.
     */
    public void incrementRestartAttempts() {
        long now = Clock.currentTimeMillis();
        long lastRestart = getLastRestartTimestamp();
        boolean isRestartIntervalValid = TimeUtils.isWithinInterval(now, lastRestart);
        if (!isRestartIntervalValid) {
            // if not, reset the restart attempts
            resetRestartAttempts();
        }
        // Read after the reset; apply() has already updated the in-memory value, so 0 is seen here
        // in the stale case.
        int currentAttempts = getKeepAliveRestartAttempts();
        prefs.edit().putInt("PREF_KEEP_ALIVE_RESTART_ATTEMPTS", currentAttempts + 1).apply();
        saveLastRestartTimestamp();
    }

    public boolean isNewInstall() {
        return SharedUtils.getAppVersionStatus(context) == 1;
    }

    public boolean isInitialSettingsTracked() {
        return prefs.getBoolean("PREF_INITIAL_SETTINGS_TRACKED", false);
    }

    public boolean isInstallTracked() {
        return prefs.getBoolean("INSTALL_TRACKED", false);
    }

    /**
     * An absent key gives false, and a key holding a non-boolean value makes getBoolean throw
     * ClassCastException.
     */
    public boolean isPrefTrue(String key) {
        if (!prefs.contains(key)) {
            return false;
        }
        return prefs.getBoolean(key, false);
    }

    /**
     * True only while an anchor is set, the done flag is clear and the other store's last-modified
     * time is still older than the anchor. For example, anchor 1000 with lastModified 900 is due.
     * Once lastModified reaches 1000 or more, the done flag is set and every later call returns
     * false without reading the other store.
     */
    public boolean isQuarantineRefreshDue() {
        if (isQuarantineRefreshDone()) {
            return false;
        }
        long anchor = getQuarantineRefreshAnchor();
        // An unset anchor defaults to 0 and never makes a refresh due.
        if (anchor <= 0L) {
            return false;
        }
        long lastModified = ServiceLocator.getPreferences(context).getLastScanTimestamp();
        if (lastModified >= anchor) {
            setQuarantineRefreshDone(true);
            return false;
        }
        return true;
    }

    public boolean isEulaAcceptedAndVerified() {
        // Both the shared EULA flag and the tracker's enabled state must be true.
        if (SharedUtils.getEulaAccepted()) {
            EventTracker eventTracker = EventTracker.getInstance();
            return eventTracker.isTrackingEnabled();
        }
        return false;
    }

    public boolean hasEntry(String str) {
        return prefs.contains(str);
    }

    public void setBooleanFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * markSeen and markDone write the same true value to whatever key the caller passes.
     */
    public void markSeen(String key) {
        prefs.edit().putBoolean(key, true).apply();
    }

    public void markDone(String key) {
        prefs.edit().putBoolean(key, true).apply();
    }

    public void setLongValue(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setAppInBackground(boolean state) {
        prefs.edit().putBoolean("PREF_APP_IS_IN_BACKGROUND", state).apply();
    }

    public void setAppStartInstallTime(long time) {
        prefs.edit().putLong("PREF_APP_START_INSTALL_TIME", time).apply();
    }

    /**
     * Synchronized on this instance, as are the partner, EULA and notification-update accessors;
     * the other accessors are not.
     */
    synchronized void setDevicePartnerName(String devicePartnerName) {
        prefs.edit().putString("device_partner_name", devicePartnerName).apply();
    }

    public synchronized void setEulaAccepted(boolean eulaAccepted) {
        // The value is not stored in this file; it lives in SharedUtils.
        SharedUtils.setEulaAccepted(eulaAccepted);
    }

    public void setInitialSettingsTracked(boolean initialSettingsTracked) {
        prefs.edit().putBoolean("PREF_INITIAL_SETTINGS_TRACKED", initialSettingsTracked).apply();
    }

    public void markInstallReferrerReceived() {
        prefs.edit().putBoolean("PREF_INSTALL_REFERRER", true).apply();
    }

    public void markInstallTracked() {
        prefs.edit().putBoolean("INSTALL_TRACKED", true).apply();
    }

    public boolean isAppInBackground() {
        return prefs.getBoolean("PREF_APP_IS_IN_BACKGROUND", false);
    }

    public void setLastInAppUpdateCheck(long millis) {
        prefs.edit().putLong("PREF_LAST_IN_APP_UPDATE_CHECK_TIMESTAMP", millis).apply();
    }

    public long getAppStartInstallTime() {
        return prefs.getLong("PREF_APP_START_INSTALL_TIME", 0L);
    }

    public void setMalwareCount(int count) {
        prefs.edit().putInt("PREF_MALWARE_COUNT", count).apply();
    }

    public int getBmsUpsellType() {
        return prefs.getInt("PREF_BMS_UPSELL_TYPE", 0);
    }

    public void setLastUpsellCardsRefresh(long millis) {
        prefs.edit().putLong("PREF_LAST_TIMESTAMP_REFRESH_UPSELL_CARDS", millis).apply();
    }

    synchronized String getDevicePartnerName() {
        return prefs.getString("device_partner_name", null);
    }

    public void setLastCounterNotification(long millis) {
        prefs.edit().putLong("last_counter_notification", millis).apply();
    }

    public synchronized boolean isEulaAccepted() {
        return SharedUtils.getEulaAccepted();
    }

    public void setLastScanningState(int state) {
        prefs.edit().putInt("PREF_LAST_SCANNING_STATE", state).apply();
    }

    public int getFirstDashboardUpsellType() {
        // Defaults to 1, not 0, so the first advanceFirstDashboardUpsellType call yields 2.
        return prefs.getInt("PREF_FIRST_DASHBOARD_UPSELL_TYPE", 1);
    }

    public synchronized void setLastNotificationUpdate(long lastNotificationUpdate) {
        prefs.edit().putLong("last_notification_update", lastNotificationUpdate).apply();
    }

    public void setLastCompleteProtectionShown(long lastCompleteProtectionShownTimestamp) {
        prefs.edit().putLong("PREF_LAST_TIMESTAMP_COMPLETE_PROTECTION_SHOWN", lastCompleteProtectionShownTimestamp).apply();
    }

    public int getKeepAliveRestartAttempts() {
        return prefs.getInt("PREF_KEEP_ALIVE_RESTART_ATTEMPTS", 0);
    }

    public void setNightMode(int nightMode) {
        prefs.edit().putInt("night_mode", nightMode).apply();
    }

    public long getLastInAppUpdateCheck() {
        return prefs.getLong("PREF_LAST_IN_APP_UPDATE_CHECK_TIMESTAMP", 0L);
    }

    public void setRateUsCompleteScan(int rateUsCompleteScan) {
        prefs.edit().putInt("rate_us_complete_scan", rateUsCompleteScan).apply();
    }

    public int getMalwareCount() {
        return prefs.getInt("PREF_MALWARE_COUNT", 0);
    }

    public void setRateUsCountShowingCard(int rateUsCountShowingCard) {
        prefs.edit().putInt("rate_us_count_showing_card", rateUsCountShowingCard).apply();
    }

    public long getLastUpsellCardsRefresh() {
        return prefs.getLong("PREF_LAST_TIMESTAMP_REFRESH_UPSELL_CARDS", 0L);
    }

    public void setRateUsDismissTimestamp(long rateUsDismissTimestamp) {
        prefs.edit().putLong("rate_us_dismiss_timestamp", rateUsDismissTimestamp).apply();
    }

    public long getLastCounterNotification() {
        return prefs.getLong("last_counter_notification", 0L);
    }

    public void setRateUsDismissed(boolean rateUsDismissed) {
        prefs.edit().putBoolean("rate_us_dismissed", rateUsDismissed).apply();
    }

    public int getLastScanningState() {
        return prefs.getInt("PREF_LAST_SCANNING_STATE", 1);
    }

    public void setRateUsFeedbackShown(boolean rateUsFeedbackShown) {
        prefs.edit().putBoolean("rate_us_feedback_shown", rateUsFeedbackShown).apply();
    }

    public synchronized long getLastNotificationUpdate() {
        return prefs.getLong("last_notification_update", 0L);
    }

    public void setRateUsShownTimestamp(long rateUsShownTimestamp) {
        prefs.edit().putLong("rate_us_shown_timestamp", rateUsShownTimestamp).apply();
    }

    public long getLastCompleteProtectionShown() {
        return prefs.getLong("PREF_LAST_TIMESTAMP_COMPLETE_PROTECTION_SHOWN", 0L);
    }

    public void setQuarantineRefreshAnchor(long quarantineRefreshAnchor) {
        prefs.edit().putLong("quarantine_refresh_anchor", quarantineRefreshAnchor).apply();
    }

    public int getNightMode() {
        return prefs.getInt("night_mode", -1);
    }

    public void setQuarantineRefreshDone(boolean quarantineRefreshDone) {
        prefs.edit().putBoolean("quarantine_refresh_done", quarantineRefreshDone).apply();
    }

    /**
     * Missing keys read as 0, and a key holding a non-long value throws ClassCastException.
     */
    public long getLongValue(String keyUbiVpnSubscriptionId) {
        return prefs.getLong(keyUbiVpnSubscriptionId, 0);
    }
    public void setReferrerClickTime(long referrerClickTime) {
        prefs.edit().putLong("PREF_REFERRER_CLICK_TIME", referrerClickTime).apply();
    }

    public int getRateUsCompleteScan() {
        return prefs.getInt("rate_us_complete_scan", 0);
    }

    public void setAnalyticsEnabled(boolean value) {
        // Switches the event tracker and Firebase collection together; isEulaAcceptedAndVerified
        // reads the tracker side.
        EventTracker eventTracker = EventTracker.getInstance();
        eventTracker.setTrackingEnabled(value);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(value);
    }

    public int getRateUsCountShowingCard() {
        return prefs.getInt("rate_us_count_showing_card", 0);
    }

    public void setUtmCampaign(String value) {
        prefs.edit().putString("PREF_UTM_CAMPAIGN", value).apply();
    }

    public long getRateUsDismissTimestamp() {
        return prefs.getLong("rate_us_dismiss_timestamp", 0L);
    }

    public void setUtmMedium(String value) {
        prefs.edit().putString("PREF_UTM_MEDIUM", value).apply();
    }

    public boolean isRateUsDismissed() {
        return prefs.getBoolean("rate_us_dismissed", false);
    }

    public void setUtmSource(String value) {
        prefs.edit().putString("PREF_UTM_SOURCE", value).apply();
    }

    public boolean isRateUsFeedbackShown() {
        return prefs.getBoolean("rate_us_feedback_shown", false);
    }

    public void advanceBmsUpsellType() {
        // Cycles through 0 to 7, so a stored 7 becomes 0.
        prefs.edit().putInt("PREF_BMS_UPSELL_TYPE", (getBmsUpsellType() + 1) % 8).apply();
    }

    public long getRateUsShownTimestamp() {
        return prefs.getLong("rate_us_shown_timestamp", 0L);
    }

    public void advanceFirstDashboardUpsellType() {
        // Cycles through 0 to 2 starting from the default 1: 1, 2, 0, 1.
        prefs.edit().putInt("PREF_FIRST_DASHBOARD_UPSELL_TYPE", (getFirstDashboardUpsellType() + 1) % 3).apply();
    }

    public long getQuarantineRefreshAnchor() {
        return prefs.getLong("quarantine_refresh_anchor", 0L);
    }

    public boolean isQuarantineRefreshDone() {
        return prefs.getBoolean("quarantine_refresh_done", false);
    }

    public void advanceShareType() {
        // Cycles 0, 1, 2 and back to 0.
        prefs.edit().putInt("PREF_SHARE_TYPE", (getShareType() + 1) % 3).apply();
    }

    private void resetRestartAttempts() {
        // Only incrementRestartAttempts calls this reset.
        prefs.edit().putInt("PREF_KEEP_ALIVE_RESTART_ATTEMPTS", 0).apply();
    }

    private long getLastRestartTimestamp() {
        return prefs.getLong("PREF_KEEP_ALIVE_LAST_RESTART_TIMESTAMP", 0L);
    }

    private void saveLastRestartTimestamp() {
        // Uses Clock, the same time source incrementRestartAttempts reads, so the interval check
        // compares like with like.
        prefs.edit().putLong("PREF_KEEP_ALIVE_LAST_RESTART_TIMESTAMP", Clock.currentTimeMillis()).apply();
    }

    public long getReferrerClickTime() {
        return prefs.getLong("PREF_REFERRER_CLICK_TIME", 0L);
    }

    public void advanceVpnUpsellType() {
        // Cycles through 0 to 3, so a stored 3 becomes 0.
        prefs.edit().putInt("PREF_VPN_UPSELL_TYPE", (getVpnUpsellType() + 1) % 4).apply();
    }
}
