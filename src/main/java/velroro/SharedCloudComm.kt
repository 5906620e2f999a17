/*
 * Wraps a shared CloudService client to send plain JSON and JSON-RPC requests to cloud servers,
 * and keeps the list of candidate servers up to date. The client and the server cache live in the
 * companion object, so all instances share them. Creating an instance reloads the cache from the
 * saved dispatch list and installs a fresh, ready client. Only request and requestSimple call
 * refreshServers first, which may fetch a new server list and save it to CloudSettings; the other
 * send methods go straight to the client.
 */
package velroro

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import app.settings.CloudSettings.instance as CloudSettings
import java.util.concurrent.CopyOnWriteArrayList
import io.ktor.http.HttpStatusCode
import cloudmodel.CloudResponse
import app.json.JsonObjectWrapper
import com.bd.android.shared.crash.ICrashReporter

class SharedCloudComm {

    private var serverChanged = false
    private var serverName: String? = null
    private var refreshEnabled = true

    /**
     * The cache must be filled before the new service receives it, because setServers reads
     * serverCache.toList(). Reassigning client replaces the shared client for every instance.
     */
    init {
        updateServerCache()
        val service = CloudService()
        service.setServers(serverCache.toList())
        service.setReady(true)
        client = service
    }

    suspend fun requestRpc(path: String, method: String, params: JsonObjectWrapper): CloudResponse? {
        val body = buildRequestBody(method, params, null).toString()
        return client.send(path, body, server = serverName)
    }

    suspend fun requestToServer(path: String, params: JsonObjectWrapper): CloudResponse? {
        val body = params.toString()
        return client.send(path, body, server = serverName)
    }

    suspend fun sendRequest(path: String, parameters: Map<String, String>, isJsonBody: Boolean, timeout: Int?): CloudResponse? {
        return client.sendRequest(path, parameters, isJsonBody, timeout)
    }

    suspend fun requestWithHeaders(path: String, url: String, body: String): CloudResponse? {
        return client.sendWithHeaders(path, url, body)
    }

    suspend fun requestSimple(path: String, params: JsonObjectWrapper): CloudResponse? {
        refreshServers()
        val body = params.toString()
        return client.request(path, body, server = serverName)
    }

    /**
     * The context object is stored inside the caller's params as connect_source, so the params
     * object passed in is modified.
     */
    suspend fun request(path: String, method: String, params: JsonObjectWrapper, context: JsonObjectWrapper, timeout: Int?): CloudResponse? {
        refreshServers()
        val body = buildRequestBody(method, params, context).toString()
        return client.request(path, body, server = serverName, timeout = timeout)
    }

    /**
     * Builds a JSON-RPC 2.0 envelope whose id is always 1. For example, method "m" gives
     * {"id":1,"jsonrpc":"2.0","method":"m","params":{...}}.
     */
    private fun buildRequestBody(method: String, params: JsonObjectWrapper, connectSource: JsonObjectWrapper?): JsonObjectWrapper {
        val body = JsonObjectWrapper()
        body.putInt("id", 1)
        body.putString("jsonrpc", "2.0")
        body.putString("method", method)
        connectSource?.let { params.putObject("connect_source", it) }
        body.putObject("params", params)
        return body
    }

    /**
     * Passing the configured URL does nothing. Any other name pins requests to that server and
     * sets serverChanged for good, so refreshServers returns at once from then on.
     */
    fun setServerName(serverName: String) {
        if (CloudSettings.serverUrl == serverName) return
        serverChanged = true
        this.serverName = serverName
    }

    /**
     * Runs the suspending ask inside runBlocking, which blocks the calling thread until the reply
     * arrives.
     */
    fun requestBlocking(queryId: Int, server: String, service: String?, payload: String, contentType: String, timeout: Int?): CloudResponse? {
        return runBlocking { client.ask(queryId, server, service, payload, contentType, timeout = timeout) }
    }

    /**
     * The server-list refresh for blocking callers (BdCloudComm), inside runBlocking like
     * requestBlocking.
     */
    fun refreshServersBlocking() = runBlocking { refreshServers() }

    private suspend fun refreshServers() {
        if (!refreshEnabled || serverChanged) return
        val environmentName = CloudSettings.serverEnvironmentConfig.environment.name
        val environmentUnchanged = environmentName == CloudSettings.dispatchLastEnvironmentName
        // Taking abs keeps the age positive even if the stored time is later than now. For
        // example, timestamps 90000 ms apart give 90 seconds; with an interval of 60 and the same
        // environment, the refresh goes ahead.
        val elapsedSeconds = abs(kotlinx.datetime.Clock.System.now().toEpochMilliseconds() - CloudSettings.dispatchLastRefreshTime) / 1000L
        // Skip while the environment is unchanged and the benchmark interval has not elapsed.
        if (elapsedSeconds < CloudSettings.dispatchBenchmarkInterval && environmentUnchanged) return

        val configServer = CloudSettings.serverEnvironmentConfig.url
        val body = JsonObjectWrapper("{}").toString()
        val response = client.request("bdnc/config", body, server = configServer)
        // A null or non-2xx reply leaves every setting untouched, including the refresh time, so
        // the next request tries again.
        if (response == null || !isSuccessCode(response.statusCode)) return

        val responseBody = response.body
        if (responseBody != null) {
            val wrapper = JsonObjectWrapper(responseBody)
            CloudSettings.dispatchBenchmarkInterval = wrapper.getInt("benchmarkInterval")

            // If there is no servers array, a fallback JsonArray is used so the loop below still
            // runs.
            val servers = wrapper.getArray("servers") ?: JsonArray(emptyList())
            serverCache.clear()

            // After the clear, the configured server URL is added first, so it comes before any
            // fetched server.
            val currentServer = CloudCommUtils.instance.validateServerName(CloudSettings.serverUrl)
            if (!serverCache.contains(currentServer)) {
                serverCache.add(currentServer)
            }

            val serverList = mutableListOf<String>()
            for (i in 0 until servers.size) {
                val item = servers.get(i)
                val serverUrl = item.jsonPrimitive.content
                val validated = CloudCommUtils.instance.validateServerName(serverUrl)
                // Duplicates are removed after validation, keeping the order in which servers
                // first appear.
                if (!serverList.contains(validated) && !serverCache.contains(validated)) serverList.add(validated)
            }
            serverCache.addAll(serverList.toList())

            val updatedList = serverCache.toList()
            client.setServers(updatedList)
            CloudSettings.dispatchList = updatedList
            CloudSettings.dispatchLastEnvironmentName = environmentName
        }
        // The time is stamped even when the body is null, so a 2xx reply with no body still delays
        // the next refresh by a full interval.
        CloudSettings.dispatchLastRefreshTime = kotlinx.datetime.Clock.System.now().toEpochMilliseconds()
    }

    companion object {
        private var client = CloudService()
        private val serverCache = CopyOnWriteArrayList<String>()

        private var cachedServer: String? = null

        private val serverInfo: ICrashReporter? = null

        fun clearCache() {
            client.clearCache()
        }

        fun getServerName(): String? = cachedServer

        fun onError(error: Throwable) {
            serverInfo?.report(error)
        }

        /**
         * Any 2xx status counts as success: 204 passes, 304 fails.
         */
        fun isSuccessCode(code: Int) = code in 200..299

        fun isSuccessResponse(code: HttpStatusCode) = isSuccessCode(code.value)

        fun setEnabled(value: Boolean) {
            CloudSettings.isJwtEnabled = value
        }

        /**
         * If the saved dispatch list adds nothing, the configured server URL is added, so the
         * cache holds at least one server afterwards.
         */
        private fun updateServerCache() {
            val dispatchList = CloudSettings.dispatchList
            serverCache.clear()
            serverCache.addAll(dispatchList.toList())
            if (serverCache.isEmpty()) {
                serverCache.add(CloudCommUtils.instance.validateServerName(CloudSettings.serverUrl))
            }
        }
    }
}
