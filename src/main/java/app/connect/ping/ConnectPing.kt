/*
 * Schedules or cancels a periodic daily ping task and sends a ping to the cloud "connect/ping"
 * endpoint. `sendPing` builds user parameters from the app id, then calls `buildRequestParams`,
 * which calls `fetchSubscriptions` to collect active subscriptions. The request runs in a new
 * coroutine on the Default dispatcher. The callback receives the JSON-RPC response only when HTTP
 * status is 200. `schedulePing` and `cancelPing` must use the same task id string.
 */
package app.connect.ping

import android.content.Context
import android.os.Build
import app.login.ConnectLoginManager
import app.login.ConnectRequests
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.scheduler.BDTaskScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object ConnectPing {

    private val TAG = ConnectPing::class.java.simpleName

    /**
     * Cancel the task of daily ping (set to occur every 24 hours).
     *
     * @param context   the context
     */
    @JvmStatic
    fun cancelPing(context: Context) {
        // The id must match the one passed in `schedulePing`, or the scheduled task stays
        // registered.
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.connect.daily.ping")
    }

    /**
     * Schedule the daily ping task (set to occur every 24 hours).
     *
     * @param context              the context
     * @param shouldUpdateCurrent  update the already scheduled task if present
     */
    @JvmStatic
    fun schedulePing(context: Context, shouldUpdateCurrent: Boolean = false) {
        BDUtils.logDebugDebug(TAG,"schedule ping alarm = com.lantavia.connect.daily.ping should update job: $shouldUpdateCurrent")

        // The period is one day (86400 seconds) and the next argument is one hour (3600 seconds);
        // `shouldUpdateCurrent` is passed through so an existing task can be updated.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(
            0,
            "com.lantavia.connect.daily.ping",
            null,
            TimeUnit.DAYS.toSeconds(1),
            TimeUnit.HOURS.toSeconds(1),
            true,
            shouldUpdateCurrent)
    }

    /**
     * Manual ping.
     */
    @JvmStatic
    fun sendPing(
        context: Context,
        appId: String,
        callback: ((JSONObject) -> Unit)? = null
    ) {
        // An empty `appId` returns before any coroutine starts, so nothing is sent and the
        // callback is never invoked.
        if (appId.isEmpty()) {
            BDUtils.logDebugDebug(TAG, "cancel periodic ping alarm because AppId isn't found.")
            return
        }

        // The caller returns at once, and the callback later runs on a Default dispatcher thread
        // rather than the caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            val userInfo = ConnectRequests.buildParams(appId)
            val params = buildRequestParams(context = context)
            val result = BdCloudComm().request("connect/ping", "ping", params, userInfo)
            // With no callback the response is discarded, and a null result ends the coroutine
            // without any log or callback.
            if (callback == null || result == null) return@launch
            if (result.jsonRpcResponse != null && result.httpResponseCode == 200) {
                result.jsonRpcResponse?.let {
                    BDUtils.logDebugDebug(TAG, "ping sent successfully")
                    callback.invoke(it)
                }
            }
        }
    }

    private suspend fun fetchSubscriptions(): JSONArray {
        // Returning an empty array here makes `buildRequestParams` leave out the "subscriptions"
        // key entirely.
        if (!SubscriptionManager.isInitialized()) {
            return JSONArray()
        }

        val appIds = SubscriptionManager.getInstance().appIds
        if (appIds.isEmpty()) {
            return JSONArray()
        }

        val result = JSONArray()
        val subscriptions: Collection<String> = SubscriptionManager.getInstance().appIds
        // A null `pushAppId` becomes "", which makes the key "."; then any id containing a dot is
        // skipped by the filter below.
        val pushBundleId: String = if (ConnectLoginManager.isInitialized) {
            ConnectLoginManager.getInstance().pushAppId.orEmpty()
        } else {
            "com.lantavia"
        }

        // The id joined to itself with a dot, e.g. "com.lantavia" gives
        // "com.lantavia.com.lantavia".
        val connectPushKey = "$pushBundleId.$pushBundleId"

        val mutex = Mutex()
        mutex.withLock {
            subscriptions.forEach {
                // skip empty ids, ids containing the push key and subscriptions without remaining days
                if (it != null && it.isNotEmpty() && !it.contains(connectPushKey)
                    && SubscriptionManager.getInstance().getRemainingDays(it) > 0) {
                    JSONObject().apply {
                        // `putOpt` ignores null values, so a subscription whose getter returns
                        // null simply lacks that field.
                        putOpt("bundle_id", SubscriptionManager.getInstance().getLicenseKey(it))
                        putOpt("service_id", SubscriptionManager.getInstance().getProductName(it))
                        putOpt("subscription_type", SubscriptionManager.getInstance().getSubscriptionDetails(it))
                        putOpt("subscription_level", SubscriptionManager.getInstance().getPlanName(it))
                    }.let(result::put)
                }
            }
        }

        return result
    }

    private suspend fun buildRequestParams(context: Context): JSONObject {
        val appVersion = BDUtils.getRunningAppVersionName(context)
        val subscription: JSONArray = fetchSubscriptions()

        return JSONObject().apply {
            put("version", appVersion)
            put("os", "android")
            put("os_version", Build.VERSION.RELEASE)
            // The key is added only when at least one subscription passed the filter, so an empty
            // array is never sent.
            if (subscription.length() > 0) {
                put("subscriptions", subscription)
            }
        }
    }

}
