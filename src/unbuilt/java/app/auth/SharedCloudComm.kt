/*
 * Wraps a CloudService client for RPC, JSON, raw, blocking and upload requests, and keeps the list
 * of servers it dispatches to. The client and server list live in the companion, so all instances
 * share them, and each construction reseeds the list from AppSettings.dispatchList and installs a
 * new client. requestRaw and requestRpc first call refreshServers, which fetches bdnc/config at
 * most once per benchmark interval, rebuilds the list with the configured server first and saves
 * it to AppSettings. selectServer pins one server and stops refreshes for that instance.
 */
package app.auth

import al.X0
import al.f
import app.json.JsonSettings
import app.network.HttpResponse
import app.settings.AppSettings
import app.util.SafeList
import zendarex.CircuitBreaker2
import ek.d0_2
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

class SharedCloudComm {

    /**
     * Set only by selectServer, and while true, refreshServers returns at once so a pinned
     * single-server list is not overwritten.
     */
    private var serverPinned = false
    private var autoRefresh = true

    /**
     * syncServers runs first so the list holds at least one entry before the new client receives
     * it.
     */
    init {
        syncServers()
        client = CloudService().apply {
            setServers(serverList.snapshot())
            setAutoRefresh(true)
        }
    }

    private suspend fun refreshServers() {
        if (!autoRefresh || serverPinned) return
        // Skip while the last refresh is more recent than the benchmark interval (in seconds)
        if (abs(
            Clock.System.now().toEpochMilliseconds() - AppSettings.dispatchLastRefreshTime) / 1000
            < AppSettings.dispatchBenchmarkInterval
        ) return

        val payload = JsonSettings("{}").toString()
        // A null reply leaves the list and timestamp unchanged, so the next request tries again. A
        // reply without a body still updates the timestamp at the end.
        client.request("bdnc/config", payload)?.let { resp ->
            if (!isSuccessCode(resp.code())) return
            resp.body()?.let { body ->
                val json = JsonSettings(body)
                // The server's value replaces the local throttle, so later calls compare elapsed
                // seconds against it.
                AppSettings.dispatchBenchmarkInterval = json.getInt("benchmarkInterval")

                val servers = json.getJsonArray("servers") ?: JsonArray(emptyList())
                // The list is rebuilt from scratch, and the validated configured server is always
                // added before any server from the reply.
                serverList.clear()
                val currentServer = CloudCommUtils.validateServerName(AppSettings.serverUrl)
                if (!serverList.contains(currentServer))
                    serverList.add(currentServer)

                val uniqueServers = servers
                    .map { CloudCommUtils.validateServerName(it.jsonPrimitive.content) }
                    .distinct()

                serverList.addAll(uniqueServers.f())
                val sortedList = serverList.snapshot()
                client.setServers(sortedList)
                // Persisting the list lets syncServers in a later construction start from it.
                AppSettings.dispatchList = sortedList
            }
            AppSettings.dispatchLastRefreshTime = Clock.System.now().toEpochMilliseconds()
        }
    }

    suspend fun requestPayload(service: String, payload: JsonSettings): HttpResponse? {
        return client.requestJson(service, payload.toString())
    }

    suspend fun sendRequest(
        endpoint: String,
        params: MutableMap<String, String>,
        isJwtServiceRequest: Boolean
    ): HttpResponse? {
        return client.requestWithParams(endpoint, params, isJwtServiceRequest)
    }

    suspend fun requestRaw(service: String, payload: JsonSettings): HttpResponse? {
        refreshServers()
        return client.request(service, payload.toString())
    }

    /**
     * runBlocking holds the calling thread until requestAsk completes.
     */
    fun requestAskBlocking(
        queryID: Int,
        server: String,
        service: String?,
        payload: String,
        contentType: String
    ): HttpResponse? {
        return runBlocking {
            client.requestAsk(
                queryID,
                server,
                service,
                payload,
                contentType
            )
        }
    }

    /**
     * Returns early when the name equals the configured serverUrl, which leaves the pin off and
     * the list as it was. Otherwise the list becomes exactly [serverName] for every instance.
     */
    fun selectServer(serverName: String) {
        if (AppSettings.serverUrl == serverName) return
        serverPinned = true
        serverList.clear()
        serverList.add(serverName)
        client.setServers(serverList.snapshot())
    }

    suspend fun requestRpc(
        service: String,
        method: String,
        params: JsonSettings,
        source: JsonSettings?
    ): HttpResponse? {
        refreshServers()
        val rpcPayload = buildRequest(method, params, source)
        return client.request(service, rpcPayload.toString())
    }

    suspend fun requestMethod(
        service: String,
        method: String,
        params: JsonSettings
    ): HttpResponse? {
        val rpcPayload = buildRequest(method, params, null)
        return client.requestJson(service, rpcPayload.toString())
    }

    suspend fun uploadToUri(
        imageByteArray: ByteArray,
        uri: String,
        id: String
    ): HttpResponse? {
        return client.upload(imageByteArray, uri, id)
    }

    /**
     * Produces {"id":1,"jsonrpc":"2.0","method":...,"params":{...}} with a fixed id. When source
     * is given, it is written as connect_source into the caller's params object itself before
     * nesting.
     */
    private fun buildRequest(
        method: String,
        params: JsonSettings,
        source: JsonSettings?
    ): JsonSettings {
        return JsonSettings().apply {
            putInt("id", 1)
            putString("jsonrpc", "2.0")
            putString("method", method)
            source?.let { params.putSettings("connect_source", it) }
            putSettings("params", params)
        }
    }

    companion object {
        private var client: CloudService = CloudService()
        private val serverList = SafeList<String>()

        var clientId: String? = null
            private set

        fun setJwtEnabled(isJWT: Boolean) {
            AppSettings.isStatusEnabled = isJWT
        }

        fun handleError(t: Throwable) {}

        fun isSuccess(code: d0_2) = isSuccessCode(code.G0())
        /**
         * Inclusive range, so 204 counts as success and 300 does not.
         */
        fun isSuccessCode(value: Int) = (value in 200..299)

        fun resetClient() {
            client.reset()
        }

        /**
         * Falls back to the validated serverUrl when the stored list adds nothing.
         */
        private fun syncServers() {
            val servers = AppSettings.dispatchList
            serverList.clear()
            serverList.addAll(servers.X0())
            if (serverList.isEmpty())
                serverList.add(CloudCommUtils.validateServerName(AppSettings.serverUrl))
        }

        fun setClientInfo(clientId: String, userAgent: String) {
            CircuitBreaker2.reset()
            this.clientId = clientId
            CloudCommUtils.setUserAgent(userAgent)
        }
    }
}
