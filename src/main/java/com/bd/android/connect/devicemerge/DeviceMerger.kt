/*
 * Decides whether this device should send a one-time deduplication POST, and sends it, using
 * settings fetched from the cloud and cached in SharedPreferences. A singleton built by
 * getInstance and configured by init supplies the context, appId and preference file. Until init
 * runs, every prefs read returns its default and every write is skipped. checkDuplication either
 * starts runMergeCheck on an IO coroutine at once, or first collects Wi-Fi state until Wi-Fi turns
 * on. runMergeCheck refreshes settings at most once a day, posts the request, and then either
 * records success or turns on retry with a one-off task; a Logout event undoes all of this.
 */
package com.bd.android.connect.devicemerge

import analytics.EventDispatcher
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.extensions.toStringList
import com.bd.android.shared.scheduler.BDTaskScheduler
import analytics.EventPayload
import app.login.ConnectLoginManager
import app.login.DeviceIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import time.Clock
import wifi.WifiStateRepository
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come only from getInstance; the init block registers
 * with EventBus on creation, so onLogout receives events from the first getInstance call onward.
 */
class DeviceMerger private constructor() {
    /**
     * SupervisorJob keeps the scope alive when one child is cancelled, as the Wi-Fi collector
     * cancels itself once Wi-Fi is on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the running Wi-Fi collector so startWifiObservation can keep at most one active and
     * onLogout can stop it.
     */
    private var wifiJob: Job? = null


    init {
        registerEventBus()
    }

    /**
     * Returns null until SubscriptionManager is initialized; shouldMerge then searches the bundle
     * list for that null as it is.
     */
    fun getSubscriptionId(): String? {
        if (SubscriptionManager.isInitialized()) {
            return SubscriptionManager.getInstance().getLicenseKey(appId)
        }
        return null
    }

    private var prefs: SharedPreferences? = null


    private var context: Context? = null
    private var appId: String? = null
    /**
     * Kept only in memory and false at start, so after a process restart checkDuplication goes
     * through Wi-Fi observation until the collector or setWifiConnected sets it.
     */
    private var wifiConnected = false

    fun setContext(context: Context) {
        this.context = context
    }

    fun setWifiConnected(wifiConnected: Boolean) {
        this.wifiConnected = wifiConnected
    }

    /**
     * Uses commit, a synchronous write, for the retry flag that checkDuplication and runMergeCheck
     * both consult before acting.
     */
    fun disableRetry() {
        @SuppressLint("ApplySharedPref")
        prefs?.edit()?.putBoolean(PREF_IS_RETRY_ON, false)?.commit()
    }

    /**
     * While this flag is set, unforced checkDuplication calls return early and runMergeCheck skips
     * the request.
     */
    fun enableRetry() {
        @SuppressLint("ApplySharedPref")
        prefs?.edit()?.putBoolean(PREF_IS_RETRY_ON, true)?.commit()
    }

    /**
     * Example: enabled true, Wi-Fi connected, bundles ["a","b"], subscription id "b" gives true.
     * If either enabled or wifiConnected is false, it returns false without asking
     * SubscriptionManager.
     */
    fun shouldMerge(settings: Settings): Boolean {
        return if (!settings.enabled || !wifiConnected) {
            false
        } else {
            settings.bundles.contains(getSubscriptionId())

        }
    }

    /**
     * Launches on a fresh IO scope with no parent job, so cancelling wifiJob, including the
     * collector's own cancel, does not stop a check already started.
     */
    private fun launchGetSettings() {
        CoroutineScope(Dispatchers.IO).launch {
            runMergeCheck()
        }
    }


    /**
     * Converts hours to seconds for the periodic task, e.g. 24 hours becomes 86400 seconds.
     */
    fun scheduleHourlyCheck(hours: Long) {
        scheduleRetryTask(true, TimeUnit.HOURS.toSeconds(hours))
    }


    /**
     * Guards run in order, first request already sent and then retry on; forced skips both.
     * Without Wi-Fi, the forced flag is passed to the observer, which applies the same sent check
     * later.
     */
    fun checkDuplication(forced: Boolean) {
        if (isDuplicationRequestSent() && !forced) {
            BDUtils.logDebugDebug(TAG, "Deduplication request already sent")
            return
        }

        if (isRetryOn() && !forced) {
            BDUtils.logDebugDebug(
                TAG,
                "Retry is already on. We skip check and wait for retry"
            )
            return
        }

        if (wifiConnected) {
            if (!isDuplicationRequestSent() || forced) {
                launchGetSettings()
            }
        } else {
            startWifiObservation(forced)
        }
    }

    // Collects the Wi-Fi state until Wi-Fi is on, launches the settings check and then stops collecting.
    private fun startWifiObservation(forced: Boolean) {
        // A second call while collecting returns here, so only one collector ever launches checks.
        if (wifiJob?.isActive == true) {
            BDUtils.logDebugDebug(TAG, "Wifi observation already active. Skipping duplicate collector.")
            return
        }
        val ctx = context
        if (ctx == null) {
            BDUtils.logDebugError(TAG, "Context is null. Cannot check device duplication.")
            return
        }

        wifiJob = scope.launch {
            WifiStateRepository.get(ctx).wifis.collect { wifi ->
                if (wifi.isOn) {
                    setWifiConnected(true)
                    BDUtils.logDebugDebug(TAG, "Wifi On")
                    // A connected network whose BSSID differs from the stored one triggers a check
                    // even after a request was sent; the BSSID is saved first, so that network
                    // won't count as new again.
                    if (wifi.isConnected && wifi.bssid != getLastBssid()) {
                        saveLastBssid(wifi.bssid)
                        launchGetSettings()
                    } else {
                        if (!isDuplicationRequestSent() || forced) {
                            launchGetSettings()
                        }
                    }
                    // This cancels the launched collector coroutine itself, so only the first
                    // Wi-Fi-on value acts. Wi-Fi-off values just clear wifiConnected and keep
                    // collecting.
                    this.cancel()
                } else {
                    setWifiConnected(false)
                    BDUtils.logDebugDebug(TAG, "Wifi Off")
                }
            }
        }
    }

    /**
     * Does nothing before init sets appId. Both branches use TASK_TAG, which onLogout uses to
     * cancel the one-off and periodic tasks alike.
     */
    fun scheduleRetryTask(periodic: Boolean, retryInSeconds: Long) {
        if (appId == null) {
            return
        }
        val taskData = JSONObject()
        taskData.put("app_id", appId)
        taskData.put("periodic_check", periodic)

        if (periodic) {
            BDTaskScheduler.getInstance(context).schedulePeriodicTask(
                42,
                TASK_TAG,
                taskData.toString(),
                retryInSeconds,
                TimeUnit.MINUTES.toSeconds(1),
                true,
                false
            )
        } else {
            BDTaskScheduler.getInstance(context).scheduleOneOffTask(
                42,
                TASK_TAG,
                taskData.toString(),
                retryInSeconds,
                true,
                false
            )
        }
    }

    /**
     * Only a 200 status whose body contains "malware" counts as a duplicate. Any other status or
     * body returns false, and runMergeCheck then turns on retry.
     */
    fun requestDeduplication(url: String): Boolean {
        val headers = mapOf("User-Agent" to buildUserAgent())
        val response = BdCloudComm().requestPostToPlainHttp(
            url,
            headers
        )
        BDUtils.logDebugDebug(
            TAG,
            "Response\ncode:${response.httpResponseCode}\nbody:${response.plainTextResponse}"
        )

        val isDuplicate =
            response.httpResponseCode == 200 && response.plainTextResponse.contains("malware")
        trackDeduplicationResult(isDuplicate, response.httpResponseCode)
        return isDuplicate
    }

    // Reports the outcome of the deduplication request as an analytics event.
    fun trackDeduplicationResult(
        isDuplicate: Boolean,
        errorCode: Int
    ) {
        // Maps true to "ok" and false to "not_box"; http_error always carries the raw status,
        // including 200.
        val box = if (isDuplicate) "ok" else "not_box"

        val payload = buildMap<String, Any> {
            put("action", "request_from_endpoint")
            put("status", box)
            put("http_error", errorCode)
        }

        EventDispatcher.dispatch(
            EventPayload(
                name = "m_router_device_deduplicated",
                data = payload
            )
        )
    }

    /**
     * Written with apply, asynchronously; once set, unforced checkDuplication calls stop early.
     */
    fun markRequestSent() {
        prefs?.edit()?.putBoolean(PREF_IS_DUPLICATION_REQUEST_SENT, true)?.apply()
    }

    private fun saveLastBssid(bssid: String) {
        prefs?.edit()?.putString(PREF_LAST_BSSID, bssid)?.apply()
    }

    private fun saveDuplicationDeviceSettings(settings: String?) {
        prefs?.edit()?.putString(PREF_DUPLICATION_DEVICE_SETTINGS, settings)?.apply()
    }

    /**
     * Records when settings were last refreshed successfully; isCacheExpired measures the one-day
     * window from this value.
     */
    private fun saveGetDefaultsLastRequest() {
        prefs?.edit()?.putLong(PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST, Clock.now())
            ?.apply()
    }

    /**
     * Removes every key in this file, including the sent and retry flags, the BSSID, the cached
     * settings and the refresh time, so the next check refetches settings and may send again.
     */
    private fun clearPrefs() {
        prefs?.edit()?.clear()?.apply()
    }

    /**
     * getCachedSettings parses this text and yields null whenever it isn't JSON carrying all five
     * fields.
     */
    fun getDuplicationDeviceSettings(): String {
        return prefs?.getString(PREF_DUPLICATION_DEVICE_SETTINGS, "") ?: ""
    }

    private fun getLastBssid(): String {
        return prefs?.getString(PREF_LAST_BSSID, "") ?: ""
    }

    /**
     * With the default of 0, the expiry difference equals Clock.now() itself.
     */
    private fun getGetDefaultsLastRequest(): Long {
        return prefs?.getLong(PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST, 0L) ?: 0L
    }

    /**
     * Stops the collector first so it can't launch a new check, then cancels both scheduled tasks,
     * then wipes the stored state.
     */
    @Subscribe
    fun onLogout(event: Events.Logout) {
        BDUtils.logDebugDebug("EVENTBUS", "DeviceMerger received Logout event")
        wifiJob?.cancel()
        wifiJob = null
        BDTaskScheduler.getInstance(context)
            .cancelOneOffTask(TASK_TAG)
        BDTaskScheduler.getInstance(context).cancelPeriodicTask(TASK_TAG)
        clearPrefs()
    }

    /**
     * Format: "<userGroupId>/<versionName> (<ccid>,Android <release>; <model>/<build id>)".
     */
    fun buildUserAgent(): String {
        val ccid = DeviceIdentity.getCcid()
        return "${ConnectLoginManager.getInstance().pushUserId}/${getAppVersionName()} ($ccid,${buildDeviceInfo()})"
    }

    fun buildDeviceInfo(): String {
        return "Android ${Build.VERSION.RELEASE}; ${Build.MODEL}/${Build.ID}"
    }

    /**
     * Reads the cache first so the cached settings still apply when the cloud refresh is skipped
     * or fails.
     */
    fun runMergeCheck() {
        // read settings
        var settings = Settings.getCachedSettings()

        // Refreshes only when the cache is over a day old and cloud comm is up. On a non-200
        // status, null JSON or a parse error, the refresh time stays unchanged, so the next run
        // tries again.
        if (Settings.isCacheExpired() && BdCloudComm.isInitialized()) {
            val taskData = JSONObject()
            taskData.put("app_id", "com.lantavia.devicededuplication")
            val response =
                BdCloudComm().request("connect/default_app_settings", "getDefaults", taskData, null)
            if (response.httpResponseCode == 200) {
                val jsonResponse = response.resultResponse
                if (jsonResponse == null) {
                    BDUtils.logDebugError(
                        TAG,
                        "Error decoding json response: ${response.plainTextResponse}. Using cache..."
                    )
                } else {
                    try {
                        val parsed = Settings.parse(jsonResponse)
                        parsed.saveToCache()
                        Settings.markCacheRefreshed()
                        // Each successful refresh reschedules the periodic task with the interval
                        // just received.
                        scheduleHourlyCheck(parsed.periodicCheckHours)
                        settings = parsed
                    } catch (ex: JSONException) {
                        BDUtils.logDebugError(
                            TAG,
                            "Default Settings exception: ${ex.message} with cause: ${
                                ex.cause
                            } and response: ${
                                response.plainTextResponse
                            }"
                        )
                    }
                }
            } else {
                BDUtils.logDebugError(
                    TAG,
                    "Default Settings request Error: ${response.plainTextResponse}. Using cache..."
                )
            }

        }

        // Null here means the refresh didn't succeed and no valid settings were cached.
        if (settings == null) {
            BDUtils.logDebugError(TAG, "No settings from cloud or from cache. Aborting...")
            return
        }

        // check if should merge
        if (shouldMerge(settings)) {
            // do request if not already in retry
            if (!isRetryOn()) {
                // On failure with retry 15, the one-off task runs after 900 seconds; until then
                // isRetryOn blocks further requests.
                if (requestDeduplication(settings.url)) {
                    // mark in prefs that we already sent a request
                    markRequestSent()
                } else {
                    // Turn on retry
                    enableRetry()
                    BDUtils.logDebugDebug(TAG, "Merge request error. Retry in ${settings.retryInMinutes} minutes")

                    // Schedule a one-off retry
                    scheduleRetryTask(false, TimeUnit.MINUTES.toSeconds(settings.retryInMinutes))
                }
            }
        }
    }

    /**
     * Returns the fallback string when the context is null, the version name is null, or the
     * package isn't found.
     */
    fun getAppVersionName(): String {
        return try {
            context?.packageManager?.getPackageInfo(context?.packageName ?: "", 0)?.versionName
                ?: throw PackageManager.NameNotFoundException()
        } catch (e: PackageManager.NameNotFoundException) {
            BDUtils.logDebugError(TAG, e.toString())
            "1.0_default_version"
        }
    }

    fun isDuplicationRequestSent(): Boolean {
        return prefs?.getBoolean(PREF_IS_DUPLICATION_REQUEST_SENT, false) ?: false
    }

    fun isRetryOn(): Boolean {
        return prefs?.getBoolean(PREF_IS_RETRY_ON, false) ?: false
    }

    /**
     * The JSON keys are url, enabled, subscription_bundles, retry and periodic_check, shared by
     * saveToCache and parse, so a cached object reads back unchanged.
     */
    data class Settings(
        val url: String,
        val enabled: Boolean,
        val bundles: List<String>,
        val retryInMinutes: Long,
        val periodicCheckHours: Long
    ) {
        /**
         * Writes through the singleton's prefs, so it has no effect before init.
         */
        fun saveToCache() {
            val json = JSONObject()
            json.put("url", url)
            json.put("enabled", enabled)

            val jsonArray = JSONArray()
            for (v in bundles) {
                jsonArray.put(v)
            }
            json.put("subscription_bundles", jsonArray)
            json.put("retry", retryInMinutes)
            json.put("periodic_check", periodicCheckHours)
            getInstance().saveDuplicationDeviceSettings(json.toString())
        }

        companion object {
            private val oneDayMillis = TimeUnit.DAYS.toMillis(1L)

            fun getCachedSettings(): Settings? {
                return try {
                    val json =
                        JSONObject(getInstance().getDuplicationDeviceSettings())
                    parse(json)
                } catch (e: JSONException) {
                    BDUtils.logDebugError(TAG, "Error parsing cached settings JSON: ${e.message}. Aborting...")
                    null
                }
            }

            /**
             * Throws JSONException on a missing or wrongly typed key; both callers catch it and
             * fall back.
             */
            fun parse(json: JSONObject): Settings {
                return Settings(
                    url = json.getString("url"),
                    enabled = json.getBoolean("enabled"),
                    bundles = json.getJSONArray("subscription_bundles").toStringList(),
                    retryInMinutes = json.getLong("retry"),
                    periodicCheckHours = json.getLong("periodic_check")
                )
            }

            /**
             * Example: a refresh 25 hours ago gives 25h > 24h, so expired. Exactly 24 hours is not
             * expired because the comparison is strict.
             */
            fun isCacheExpired(): Boolean {
                return Clock.now() - getInstance().getGetDefaultsLastRequest() > oneDayMillis
            }

            fun markCacheRefreshed() {
                getInstance().saveGetDefaultsLastRequest()
            }
        }
    }

    private fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    companion object {
        private const val TAG = "DeviceMerger"
        private const val TASK_TAG = "com.lantavia.connect.duplication.request.retry"
        private const val PREF_LAST_BSSID = "PREF_LAST_BSSID"
        private const val PREF_DUPLICATION_DEVICE_SETTINGS = "PREF_DUPLICATION_DEVICE_SETTINGS"
        private const val PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST = "PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST"
        private const val PREF_IS_DUPLICATION_REQUEST_SENT = "PREF_IS_DUPLICATION_REQUEST_SENT"
        private const val PREF_IS_RETRY_ON = "PREF_IS_RETRY_ON"

        @SuppressLint("StaticFieldLeak")
        private var instance: DeviceMerger? = null

        /**
         * Creates the instance lazily on first call, which also registers it with EventBus.
         */
        @JvmStatic
        fun getInstance(): DeviceMerger {
            if (instance == null) {
                instance = DeviceMerger()
            }

            return instance!!
        }

        /**
         * Must run before checks, scheduling or prefs access can do anything. A later call
         * replaces the context, appId and preference handle.
         */
        fun init(context: Context, appId: String) {
            getInstance().also {
                it.setContext(context)
                it.appId = appId
                it.prefs = context.getSharedPreferences("bd.device.merger", Context.MODE_PRIVATE)
            }
        }

        /**
         * Becomes true after any getInstance call, including ones from Settings, even if init has
         * never run.
         */
        fun isInitialized(): Boolean {
            return instance != null
        }
    }
}
