/*
 * Keeps a file-backed error log, decides when to push the saved files to the cloud, and fetches a
 * per-module on/off switch list from a settings endpoint. init must run first: it opens two
 * preference files, starts a settings fetch, stores the context, schedules a task every 24 hours,
 * registers a receiver for that task's broadcast and sets the first upload deadline. logToFile
 * checks the stored deadline and the file count under one lock before appending, and uploads only
 * on an unmetered network. Each settings fetch replaces the stored switches wholesale, and
 * isLoggingEnabled reads them.
 */
package com.bd.android.shared.logging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences

import androidx.core.content.ContextCompat

import com.bd.android.shared.BDUtils
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.connectivity.ConnectivityUtils
import com.bd.android.shared.scheduler.BDTaskScheduler

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import time.Clock

/**
 * Main logging orchestrator that manages file-based logging with cloud upload capabilities.
 *
 * This logger writes log entries to local files and automatically
 * uploads them to the cloud based on time intervals and file count limits.
 *
 * Features:
 * - File-based logging with automatic file rotation
 * - Time-based automatic cloud upload (every [LOGGING_TIME] minutes)
 * - File count-based automatic cloud upload when max files reached
 * - Device and module information enhancement
 *
 * Usage:
 * ```kotlin
 * ErrorLogging.init(context)
 * ErrorLogging.setDeviceAndModulesInfo(extraInfoLogger)
 * ErrorLogging.logToFile("Error message")
 * ```
 */
internal object ErrorLogging : BaseLogging(
    "ErrorLogsFolder",
    "epaas-mobile-logs"
) {

    private const val TAG = "ErrorLogging"

    // file finish time constants
    private const val LOGGING_TIME = 60L // in minutes

    // error_logging shared preferences file
    private const val ERROR_LOGGING_PREFERENCES_FILE = "error_logging_preferences"
    /**
     * Holds the upload deadline in epoch milliseconds; because it lives in preferences, a deadline
     * set before a process restart still applies after it.
     */
    private const val FINISH_TIMESTAMP_KEY = "com.lantavia.logs.epaas.finish.timestamp"

    /**
     * This file holds only module-name-to-Boolean entries, and each successful fetch clears it
     * first, so a module missing from the latest response reads as disabled.
     */
    private const val SETTINGS_PREFERENCES_FILE = "module_settings_preferences"

    /**
     * Converted to seconds when scheduling: 24 hours is 86400 s and the 1-hour flex is 3600 s.
     */
    private const val SETTINGS_REQUEST_INTERVAL = 24L // in hours
    private const val SETTINGS_REQUEST_FLEX = 1L // in hours

    /**
     * Used both as the scheduled task's action and as the receiver's filter, so the periodic fetch
     * runs only while the two match.
     */
    private const val SETTINGS_REQUEST_ACTION = "com.bd.android.shared.logging.ErrorLogging.SETTINGS_REQUEST"

    /**
     * Both stay null until init; callers use safe calls, so before init setFinishTime does
     * nothing, finishTime reads 0 and isLoggingEnabled returns false.
     */
    private var errorLoggingSharedPreferences: SharedPreferences? = null
    private var settingsSharedPreferences: SharedPreferences? = null

    private var isInitialized = false
    /**
     * logToFile reads this for its connectivity check, so it requires init to have run; otherwise
     * the lateinit access throws UninitializedPropertyAccessException.
     */
    private lateinit var applicationContext: Context

    /**
     * Guards the whole check, upload, rotate and write sequence in logToFile.
     */
    private val fileWriteLock = Any()

    internal fun attachApplicationContext(applicationContext: Context) {
        ErrorLogging.applicationContext = applicationContext
    }

    /** Request parameters for the settings endpoint. */
    private fun getParams(): JSONObject {
        return JSONObject().apply {
            put("app_id", "YOUR_APP_ID")
        }
    }

    /** Appends log to file; uploads to cloud if time elapsed or max files reached. Thread-safe. */
    @JvmStatic
    fun logToFile(message: String) {
        // Holding the lock across every step keeps two threads from both seeing an elapsed
        // deadline or the same file count and starting two uploads.
        synchronized(fileWriteLock) {
            // check time elapsed
            if (timeElapsed()) {
                log(TAG, "Time elapsed! Sending logs to server and resetting the finish time!")
                if (ConnectivityUtils.isConnectedToUnmeteredNetwork(applicationContext)) {
                    log(TAG,"WiFi connected! Sending logs to server and resetting the finish time!")
                    sendAllFilesToCloud(isDeviceLogger = true, isAutoSend = true)
                } else {
                    log(TAG, "Not connected to WiFi, skipping log upload")
                }
                // The deadline moves forward even when the upload was skipped for lack of an
                // unmetered network, so the next try waits a full 60 minutes instead of repeating
                // on every message.
                setFinishTime(Clock.currentTimeMillis() + TimeUnit.MINUTES.toMillis(LOGGING_TIME))
            }

            // check number of files
            if (getFilesInFolder().size == getMaxFilesNumber()+1 && !getFileSendingInProgress()) {
                // Reached only when the folder holds exactly one more file than
                // getMaxFilesNumber() and no send is running; with a maximum of 5, it fires at 6
                // files.
                log(TAG, "Max number of files reached! Sending all files to cloud!")
                if (ConnectivityUtils.isConnectedToUnmeteredNetwork(applicationContext)) {
                    log(TAG, "Max number of files reached and WiFi connected! Sending all files to cloud!")
                    sendAllFilesToCloud(isDeviceLogger = true, isAutoSend = true)
                } else {
                    log(TAG, "Max number of files reached but not on WiFi, skipping upload")
                }
            }

            // Rotation comes before the write so the message lands in the current file, which may
            // be a fresh one.
            createNewFileIfNecessary()
            writeToFile(message)
        }
    }

    @JvmStatic
    fun logToFileExt(tag: String = "Ext", log: String) {
        // The default tag gives "[Ext] -> msg", while tag "Net" gives "[Ext:Net] -> msg".
        logToFile(
            "${if (tag != "Ext") "[Ext:" else "["}$tag]".plus(
                " -> $log"
            )
        )
    }

    private fun setFinishTime(finishTimeStamp: Long) {
        errorLoggingSharedPreferences?.edit()?.putLong(FINISH_TIMESTAMP_KEY, finishTimeStamp)?.apply()
    }

    private val finishTime: Long
        get() = errorLoggingSharedPreferences?.getLong(FINISH_TIMESTAMP_KEY, 0L) ?: 0L

    /**
     * With no stored deadline, finishTime is 0, so the deadline counts as elapsed and the next
     * logToFile call triggers the time-based path.
     */
    private fun timeElapsed() : Boolean= Clock.currentTimeMillis() >= finishTime

    private fun start() {
        if (!timeElapsed()) return
        setFinishTime(Clock.currentTimeMillis() + TimeUnit.MINUTES.toMillis(LOGGING_TIME))
    }

    /**
     * Returns at once, because the request runs on a new coroutine on Dispatchers.Default. A
     * non-200 code, a null body, a missing ExtraInfoLogger or a missing editor each leave the
     * stored switches untouched.
     */
    internal fun fetchErrorLoggingSettings() {
        // Check if settings shared preferences is initialized
        if (settingsSharedPreferences == null) {
            logError(TAG, "Settings shared preferences are not initialized")
            return
        }

        val connectScope = CoroutineScope(Dispatchers.Default)

        connectScope.launch {
            val logParams = getParams()
            val cloudCommErrorLogSettings = BdCloudComm()
            val cloudResult = cloudCommErrorLogSettings.request(
                "connect/default_app_settings",
                "getDefaults",
                logParams,
                null
            )

            // Check HTTP response code
            if (cloudResult.httpResponseCode != 200) {
                logError(TAG,"Failed to fetch settings from cloud: ${cloudResult.errorResponse}")
                return@launch
            }

            val logSettingsResponse = cloudResult.resultResponse ?: run {
                logError(TAG,"Result response is null, keeping existing settings")
                return@launch
            }

            // Check ExtraInfoLogger is initialized
            if (!isExtraInfoLoggerInitialized()) {
                logError(TAG,"ExtraInfoLogger is not initialized!")
                return@launch
            }

            // Kotlin string templates turn null fields into the text "null"; partner "p1" and
            // appId "app" give "p1.app".
            val appId = "${extraInfoLogger.partner}.${extraInfoLogger.appId}"
            val appVersion = BDUtils.getRunningAppVersionName(applicationContext)!!

            val resolved = resolveModules(logSettingsResponse, appId, appVersion)

            val settingsEditor = settingsSharedPreferences?.edit() ?: run {
                logError(TAG,"Failed to get SharedPreferences editor")
                return@launch
            }

            // The clear and all the puts go through one editor and one apply, so the old switch
            // set is replaced as a single edit.
            settingsEditor.clear()

            resolved.keys().forEach { key ->
                val isEnabled = resolved.optBoolean(key, false)
                // optBoolean yields false for missing or non-boolean values, except the string
                // "true", which org.json converts to true.
                settingsEditor.putBoolean(key, isEnabled)
                log(TAG,"ErrorLogging set to '$isEnabled' for module '$key'")
            }
            settingsEditor.apply()
            log(TAG, "Module settings saved for app id $appId, version ${appVersion} (${resolved.length()} module(s))")
        }
    }

    /**
     * Resolves the per-module on/off map from the `targeted_logs` section of the API response.
     *
     * Scans [targetedLogs] for the first entry matching both [appId] and [appVersion].
     * A null or empty `app_versions` array acts as a wildcard (matches any version).
     *
     * @param targetedLogs  the `targeted_logs` JSONArray from the `/connect/default_app_settings` response
     * @param appId         app id in "{partner}.{appId}" format
     * @param appVersion    app version string, e.g. "1.2.3"
     * @return JSONObject mapping module names to Boolean (true = logging enabled),
     *         or null if [targetedLogs] is null or no entry matches
     */
    internal fun findTargetedModules(
        targetedLogs: JSONArray?,
        appId: String,
        appVersion: String
    ): JSONObject? {
        // A null array yields null, which makes resolveModules fall back to the default "logs"
        // object.
        if(targetedLogs == null) return null

        /**
         * Checks whether [array] contains an element whose string value equals [value].
         *
         * This extension is *only* meant as an internal utility to check if a value is within an array.
         *
         * @param array the [JSONArray] to search
         * @param value the string to look for
         * @return `true` if a matching element is found, `false` otherwise
         */
        fun JSONArray.containsString(value: String): Boolean {
            // optString renders non-string elements as text, so a numeric element 2 matches the
            // version "2".
            for (j in 0 until this.length()) {
                if (this.optString(j) == value) return true
            }
            return false
        }

        for (i in 0 until targetedLogs.length()) {
            val entry = targetedLogs.optJSONObject(i) ?: continue
            // Entries with a blank or different app_id are skipped, so an entry without app_id
            // never matches.
            if (entry.optString("app_id").let { it.isEmpty() || it != appId }) continue
            val versions = entry.optJSONArray("app_versions")
            // With version "1.2.3", ["1.2.3","1.2.4"] matches, [] matches any version, and ["2.0"]
            // is skipped.
            if (versions != null && versions.length() > 0 && !versions.containsString(appVersion)) continue
            // The first match wins. A matched entry without "modules" returns an empty object,
            // which is non-null, so the defaults are not consulted and every stored switch is
            // cleared.
            return entry.optJSONObject("modules") ?: JSONObject()
        }

        // No targeting entry matched for the current app id and/or version
        return null
    }

    /**
     * Resolves the per-module on/off map, preferring targeted entries and falling back to
     * default entries when no targeted match is found.
     *
     * @param logSettingsResponse the full JSON response from the settings endpoint
     * @param appId               app id in "{partner}.{appId}" format
     * @param appVersion          app version string, e.g. "1.2.3"
     * @return JSONObject mapping module names to Boolean (true = logging enabled); never null
     */
    internal fun resolveModules(logSettingsResponse: JSONObject, appId: String, appVersion: String): JSONObject {

        // Precedence is the targeted match, then "logs", then an empty object, so the result is
        // never null.
        return  findTargetedModules(
            targetedLogs = logSettingsResponse.optJSONArray("targeted_logs"),
            appId = appId,
            appVersion = appVersion
        ) ?: logSettingsResponse.optJSONObject("logs") ?: JSONObject()
    }

    internal fun scheduleSettingsRequest(context: Context) {
        val scheduler = BDTaskScheduler.getInstance(context)
        // The interval and flex arguments are given in seconds; the broadcast of
        // SETTINGS_REQUEST_ACTION is what settingsReceiver reacts to.
        scheduler.schedulePeriodicTask(
            0,
            SETTINGS_REQUEST_ACTION,
            null,
            TimeUnit.HOURS.toSeconds(SETTINGS_REQUEST_INTERVAL),
            TimeUnit.HOURS.toSeconds(SETTINGS_REQUEST_FLEX),
            true,
            false
        )
        log(TAG, "Settings request scheduled every $SETTINGS_REQUEST_INTERVAL hours with a flex of $SETTINGS_REQUEST_FLEX hours")
    }

    internal fun registerSettingsReceiver(context: Context) {
        val filter = IntentFilter(SETTINGS_REQUEST_ACTION)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app itself.
        ContextCompat.registerReceiver(
            context,
            settingsReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    internal fun unregisterSettingsReceiver(context: Context) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it lets init call this unconditionally before registering.
            context.unregisterReceiver(settingsReceiver)
        } catch (e: IllegalArgumentException) {
            logError(TAG, "Settings receiver was not registered")
        }
    }

    /**
     * A single instance is shared by register and unregister, which the framework matches by
     * identity.
     */
    private val settingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                logError(TAG, "Intent is null, cannot process action")
                return
            }

            if (intent.action == null) {
                logError(TAG, "Intent action is null, cannot process action")
                return
            }

            if (context == null) {
                logError(TAG, "Context or intent is null, cannot process action")
                return
            }

            // Only the settings action starts a fetch; the fetch returns at once, so onReceive
            // stays short.
            if(intent.action == SETTINGS_REQUEST_ACTION) {
                log(TAG, "Settings request received")
                fetchErrorLoggingSettings()
            }
        }
    }

    override fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
        log(TAG, "Updating ErrorLogging device and modules info...")
        super.setDeviceAndModulesInfo(deviceAndModulesInfo)
    }

    /**
     * Unknown module names, and every name before init, return false.
     */
    fun isLoggingEnabled(moduleName: String): Boolean {
        return settingsSharedPreferences?.getBoolean(moduleName, false) ?: false
    }

    override fun init(context: Context) {
        // super.init runs on every call; only the steps below are guarded by isInitialized.
        super.init(context)

        if (isInitialized) return

        log(TAG, "Initializing ErrorLogging...")

        settingsSharedPreferences = context.getSharedPreferences(SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE)
        errorLoggingSharedPreferences = context.getSharedPreferences(ERROR_LOGGING_PREFERENCES_FILE, Context.MODE_PRIVATE)

        fetchErrorLoggingSettings()

        attachApplicationContext(context)

        // Schedule automatic settings requests
        scheduleSettingsRequest(context)

        // Schedule broadcast receiver for taskScheduler requests
        unregisterSettingsReceiver(context) // Ensure no duplicate receivers
        registerSettingsReceiver(context)

        /**
         * Time based automatic upload.
         * Need to keep this so that we send the logs every LOGGING_TIME minutes.
         */
        start()

        // The flag is set last, so later init calls skip the preference setup, the scheduling, the
        // receiver registration and the deadline reset.
        isInitialized = true
    }
}
