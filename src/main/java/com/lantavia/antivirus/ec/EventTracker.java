/*
 * Builds analytics events for scans, settings, notifications, features and promotions and hands
 * them to one EventManager, tagged with a sensor name read from resources. Each tracker method
 * fills a ConcurrentHashMap with string keys and routes it through trackEvent or
 * sendEventImmediately, and both end in sendEvent. One process-wide instance is created by
 * initialize and fetched with getInstance, so initialize must run before any tracking.
 * schedulePeriodicAlarm registers ECReceiver and schedules the daily KEEP_ALIVE alarm, which leads
 * back through EcUtils to a settings report.
 */
package com.lantavia.antivirus.ec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.extensions.CommonExtensionsKt;
import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.lantavia.antivirus.AppHelper;
import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.BDApplication;
import com.lantavia.antivirus.R;
import com.lantavia.scanner.Scanner;

import app.karma.EventManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import time.Clock;

public class EventTracker {
    /**
     * Holds the single tracker, which keeps a Context, hence the lint suppression; only initialize
     * sets it, and only while it is still null.
     */
    @SuppressLint("StaticFieldLeak")
    private static EventTracker instance;
    public static final Companion Companion = new Companion(null);
    /**
     * Created by registerReceiver; once it is non-null the receiver counts as registered, so
     * repeated schedulePeriodicAlarm calls do not register it again.
     */
    private ECReceiver receiver;
    private final String tag;
    private Context context;
    private EventManager analytics;
    /**
     * Read once in the constructor from R.string.k_sensorName and attached to every event sent.
     */
    private String sensorName;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Only initialize assigns the instance, so a call made before it takes the null branch
         * instead of returning a tracker.
         */
        public final EventTracker getInstance() {
            EventTracker eventTracker = EventTracker.instance;
            if (eventTracker != null) {
                return eventTracker;
            }
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            return null;
        }

        /**
         * Later calls are ignored, enabled flag included; to change tracking afterwards use
         * setTrackingEnabled.
         */
        public final void initialize(Context _context, boolean enabled) {
            Intrinsics.checkNotNullParameter(_context, "_context");
            if (EventTracker.instance == null) {
                EventTracker.instance = new EventTracker(_context, enabled, null);
            }
        }
    }

    /**
     * KEEP_ALIVE's ordinal, 0, serves as the alarm request code, so inserting a constant before it
     * changes the code ECReceiver compares against.
     */
    public enum AlarmRequest {
        KEEP_ALIVE;

        private static final EnumEntries<AlarmRequest> entries = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<AlarmRequest> getEntries() {
            return entries;
        }
    }

    /**
     * When bit 8 is set in mask, notification is replaced by null before delegating; other bits
     * leave the arguments as passed, and a non-null marker is always rejected.
     */
    public static void trackIpmAdDisplayed$default(EventTracker eventTracker, String action, String ipmType, String source, String notification, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: trackIpmAdDisplayed");
        }
        if ((mask & 8) != 0) {
            notification = null;
        }
        eventTracker.trackIpmAdDisplayed(action, ipmType, source, notification);
    }

    public EventTracker(Context context, boolean enable, DefaultConstructorMarker constructorMarker) {
        this(context, enable);
    }

    /**
     * With enable true the EventManager keeps whatever state it starts in; only false switches
     * tracking off explicitly.
     */
    private EventTracker(Context context, boolean enable) {
        String simpleName = EventTracker.class.getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName, "getSimpleName(...)");
        this.tag = simpleName;
        this.context = context;
        this.analytics = new EventManager();
        String string = this.context.getString(R.string.k_sensorName);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        this.sensorName = string;
        if (enable) {
            return;
        }
        setTrackingEnabled(false);
    }

    /**
     * A null map becomes a new one and a null status becomes an empty string because
     * ConcurrentHashMap rejects null values; duration is added only when it is non-empty.
     */
    private final void trackOnAccessScan(String resultKey, String duration, ConcurrentHashMap<String, Object> additionalParams) {
        if (additionalParams == null) {
            additionalParams = new ConcurrentHashMap<>();
        }
        if (resultKey == null) {
            resultKey = "";
        }
        additionalParams.put("avfree_scan_status", resultKey);
        if (duration != null && duration.length() != 0) {
            additionalParams.put("duration", duration);
        }
        trackEvent("m_onaccess_scan_ran", additionalParams);
    }

    // Splits values like "ON_reason" / "OFF_reason" into the state and its detail
    private final void trackSettingChange(String setting, String value, String oldValue, String source) {
        Pair valueParts;
        // For "OFF_no_permissions" the second branch takes substring(4), giving state "OFF" and
        // detail "no_permissions"; a bare "ON" or a theme value keeps the whole value as state
        // with a null detail.
        if (StringsKt.startsWith(value, "ON_", true)) {
            String suffix = value.substring(3);
            Intrinsics.checkNotNullExpressionValue(suffix, "substring(...)");
            valueParts = TuplesKt.to("ON", suffix);
        } else if (StringsKt.startsWith(value, "OFF_", true)) {
            String suffix = value.substring(4);
            Intrinsics.checkNotNullExpressionValue(suffix, "substring(...)");
            valueParts = TuplesKt.to("OFF", suffix);
        } else {
            valueParts = TuplesKt.to(value, null);
        }
        String state = (String) valueParts.component1();
        String detail = (String) valueParts.component2();
        // Only storage_scan is filed under malware_scanner; every other setting goes under
        // settings.
        String category = Intrinsics.areEqual(setting, "storage_scan") ? "malware_scanner" : "settings";
        EventManager.sendSettingChanged$default(this.analytics, category, setting, state, detail, oldValue, source, false, 64, null);
    }

    /**
     * Registration happens once per tracker, because receiver stays set after the first call.
     */
    private final void registerReceiver() {
        if (this.receiver == null) {
            ECReceiver newReceiver = new ECReceiver();
            this.receiver = newReceiver;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lantavia.antivirus.ec.intent.action.DAILY_ALARM");
            ContextCompat.registerReceiver(this.context, newReceiver, intentFilter, 4);
        }
    }

    /**
     * TimeUnit.convert truncates, so 36 hours since first install (129,600,000 ms) reports 1 day,
     * and anything under 24 hours reports 0.
     */
    private final int getDaysSinceInstall() {
        try {
            PackageManager packageManager = BDApplication.instance.getPackageManager();
            Context context = BDApplication.instance;
            long firstInstallTime = packageManager.getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long now = Clock.currentTimeMillis();
            TimeUnit timeUnit = TimeUnit.DAYS;
            return (int) timeUnit.convert(now - firstInstallTime, TimeUnit.MILLISECONDS);
        } catch (Throwable throwable) {
            // Any failure, such as the checked NameNotFoundException from getPackageInfo, reaches
            // the caller unchanged and unwrapped.
            throw rethrow(throwable);
        }
    }

    public final boolean isTrackingEnabled() {
        return this.analytics.isEnabled();
    }

    public final void setTrackingEnabled(boolean enabled) {
        this.analytics.setEnabled(enabled);
    }

    /**
     * Registers ECReceiver before scheduling so the alarm's broadcast has a receiver; the task
     * uses KEEP_ALIVE's ordinal as its id, the receiver's action, and 86,400 and 3,600 seconds.
     */
    public final void schedulePeriodicAlarm() {
        registerReceiver();
        BDTaskScheduler.getInstance(this.context).schedulePeriodicTask(AlarmRequest.KEEP_ALIVE.ordinal(), "com.lantavia.antivirus.ec.intent.action.DAILY_ALARM", null, TimeUnit.DAYS.toSeconds(1L), TimeUnit.HOURS.toSeconds(1L), true, false);
    }

    /**
     * Standard path: sendEvent with shouldSendImmediately set to false.
     */
    public final void trackEvent(String eventName, ConcurrentHashMap<String, Object> params) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        sendEvent(eventName, params, false);
    }

    public final void trackFeatureOpened(String feature, String subfeature, String source) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        Intrinsics.checkNotNullParameter(subfeature, "subfeature");
        Intrinsics.checkNotNullParameter(source, "source");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("feature", feature);
        concurrentHashMap.put("subfeature", subfeature);
        concurrentHashMap.put("source", source);
        trackEvent("m_feature_opened", concurrentHashMap);
    }

    /**
     * days_from_install is computed again on every call and always added; source and notification
     * are added only when non-empty, since ConcurrentHashMap cannot hold nulls.
     */
    public void trackIpmAdDisplayed(String action, String ipmType, String source, String notification) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(ipmType, "ipmType");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("ipm_type", ipmType);
        concurrentHashMap.put("action", action);
        if (source != null && source.length() != 0) {
            concurrentHashMap.put("source", source);
        }
        int daysSinceInstall = getDaysSinceInstall();
        concurrentHashMap.put("days_from_install", Integer.valueOf(daysSinceInstall));
        if (notification != null && notification.length() != 0) {
            concurrentHashMap.put("promo_notification", notification);
        }
        trackEvent("m_ipm_ad_displayed", concurrentHashMap);
    }

    @SafeVarargs
    public final void trackNotificationShown(String feature, String subfeature, String action, String channelId, Pair<String, String>... extraData) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(extraData, "extraData");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("feature", feature);
        if (subfeature != null && subfeature.length() != 0) {
            concurrentHashMap.put("subfeature", subfeature);
        }
        // Any action other than shown, or shown with no channel id, is recorded as given; shown on
        // a channel that is not enabled is recorded as shown_channel_disabled.
        if (!Intrinsics.areEqual(action, "shown") || channelId == null || channelId.length() == 0) {
            concurrentHashMap.put("action_taken", action);
        } else if (AppHelper.isNotificationChannelEnabled(channelId)) {
            concurrentHashMap.put("action_taken", "shown");
        } else {
            concurrentHashMap.put("action_taken", "shown_channel_disabled");
        }
        if (extraData.length != 0) {
            // Pairs with empty keys are dropped and null values are stored as empty strings; a
            // pair whose key is already present, even feature or action_taken, overwrites it.
            for (Pair<String, String> pair : extraData) {
                String key = pair.component1();
                String value = pair.component2();
                if (CommonExtensionsKt.isNotNullOrEmpty(key)) {
                    if (value == null) {
                        value = "";
                    }
                    concurrentHashMap.put(key, value);
                }
            }
        }
        trackEvent("m_notification_shown", concurrentHashMap);
    }

    /**
     * Every known infection status is added with a count, zero when infectedMap lacks it, so the
     * event always carries the full set of statuses.
     */
    public final void trackOnDemandScanRan(String type, String duration, String scannedApps, String infectedApps, Map<String, Integer> infectedMap) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(duration, "duration");
        Intrinsics.checkNotNullParameter(scannedApps, "scannedApps");
        Intrinsics.checkNotNullParameter(infectedApps, "infectedApps");
        Intrinsics.checkNotNullParameter(infectedMap, "infectedMap");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("type", type);
        concurrentHashMap.put("duration", duration);
        concurrentHashMap.put("scanned_items", scannedApps);
        concurrentHashMap.put("status_infected", infectedApps);
        concurrentHashMap.putAll(EcUtils.mapInfectionCounts(infectedMap));
        trackEvent("m_ondemand_scan_ran", concurrentHashMap);
    }

    /**
     * UTM fields are included only when non-empty, and the event goes through sendEventImmediately
     * rather than trackEvent.
     */
    public final void trackProductConfigured() {
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        AppPreferences settingsManager = AppServices.getPreferences();
        CharSequence utmSource = settingsManager.getUtmSource();
        CharSequence utmMedium = settingsManager.getUtmMedium();
        CharSequence utmCampaign = settingsManager.getUtmCampaign();
        if (utmSource != null && utmSource.length() != 0) {
            concurrentHashMap.put("utm_source", utmSource);
        }
        if (utmMedium != null && utmMedium.length() != 0) {
            concurrentHashMap.put("utm_medium", utmMedium);
        }
        if (utmCampaign != null && utmCampaign.length() != 0) {
            concurrentHashMap.put("utm_campaign", utmCampaign);
        }
        sendEventImmediately("m_product_configured", concurrentHashMap);
    }

    public final void trackProductUpdated() {
        sendEventImmediately("m_product_updated", null);
    }

    public final void trackRecommendationActionTaken(String feature, String subfeature, String action) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        Intrinsics.checkNotNullParameter(action, "action");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("feature", feature);
        if (subfeature != null && subfeature.length() != 0) {
            concurrentHashMap.put("subfeature", subfeature);
        }
        concurrentHashMap.put("action_taken", action);
        trackEvent("m_recommendation_action_taken", concurrentHashMap);
    }

    /**
     * The code is sent as a string inside the same on-access scan event, with status "error".
     */
    public final void trackScanError(int errorCode, String duration) {
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("error_code", String.valueOf(errorCode));
        trackOnAccessScan("error", duration, concurrentHashMap);
    }

    public final void trackScanStatus(String status, String duration) {
        Intrinsics.checkNotNullParameter(status, "status");
        trackOnAccessScan(status, duration, null);
    }

    /**
     * Timestamps of 0 or less are left out.
     */
    public final void trackSensorInstalled() {
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        AppPreferences settingsManager = AppServices.getPreferences();
        long referrerClickTime = settingsManager.getReferrerClickTime();
        long startInstallTime = settingsManager.getAppStartInstallTime();
        if (referrerClickTime > 0) {
            concurrentHashMap.put("referrer_click_time", String.valueOf(referrerClickTime));
        }
        if (startInstallTime > 0) {
            concurrentHashMap.put("start_install_time", String.valueOf(startInstallTime));
        }
        sendEventImmediately("m_sensor_installed", concurrentHashMap);
    }

    /**
     * Params are logged only while tracking is enabled, but the event reaches EventManager either
     * way; whether a disabled manager drops it is up to EventManager.
     */
    public void sendEvent(String eventName, ConcurrentHashMap<String, Object> params, boolean shouldSendImmediately) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        if (this.analytics.isEnabled()) {
            BDUtils.logDebugDebug(this.tag, eventName + " " + params);
        }
        if (shouldSendImmediately) {
            EventManager.storeEvent$default(this.analytics, eventName, this.sensorName, params, false, 8, null);
            return;
        }
        EventManager.sendEvent$default(this.analytics, eventName, this.sensorName, params, false, 8, null);
    }

    public final void sendEventImmediately(String eventName, ConcurrentHashMap<String, Object> params) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        sendEvent(eventName, params, true);
    }

    /**
     * features_used is set only when at least one name is passed; subfeature and source only when
     * they are non-empty.
     */
    public final void trackFeatureUsed(String feature, String subfeature, String source, String... featuresUsed) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        Intrinsics.checkNotNullParameter(featuresUsed, "featuresUsed");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("feature", feature);
        if (subfeature != null && subfeature.length() != 0) {
            concurrentHashMap.put("subfeature", subfeature);
        }
        if (source != null && source.length() != 0) {
            concurrentHashMap.put("source", source);
        }
        if (!(featuresUsed.length == 0)) {
            concurrentHashMap.put("features_used", ArraysKt.joinToString(featuresUsed, "\", \"", "[\"", "\"]", -1, "...", null));
        }
        trackEvent("m_feature_used", concurrentHashMap);
    }

    /**
     * On this path the source argument of trackSettingChange is always null.
     */
    public final void trackSettingChanged(String settingName, String newValue, String oldValue) {
        Intrinsics.checkNotNullParameter(settingName, "settingName");
        Intrinsics.checkNotNullParameter(newValue, "newValue");
        Intrinsics.checkNotNullParameter(oldValue, "oldValue");
        trackSettingChange(settingName, newValue, oldValue, null);
    }

    /**
     * The new value is the requested state and the old value the scanner's current one; force
     * true, current status false and upload true give "ON" and "OFF_no_permissions".
     */
    public final void trackStorageScan(boolean force, boolean upload) {
        String newValue = EcUtils.settingValue(force);
        String oldValue = EcUtils.settingValue(Scanner.getInstance().getScanStorageStatus());
        if (upload) {
            oldValue = oldValue + "_no_permissions";
        }
        Companion.getInstance().trackSettingChanged("storage_scan", newValue, oldValue);
    }

    public void trackVisualElement(String element, String source, String actionTaken) {
        Intrinsics.checkNotNullParameter(element, "element");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(actionTaken, "actionTaken");
        ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("element", element);
        concurrentHashMap.put("source", source);
        concurrentHashMap.put("action_taken", actionTaken);
        trackEvent("m_visual_tracked", concurrentHashMap);
    }

    public static final EventTracker getInstance() {
        return Companion.getInstance();
    }

    public static final void initialize(Context context, boolean enable) {
        Companion.initialize(context, enable);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable propagates as it is;
        // the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
