/*
 * Sends cloud requests and supplies bearer tokens for an HTTP client's authentication.
 * AskAllRequests starts one coroutine per group entry, each calling sendRequest with the shared
 * query settings, and combines the awaited results in group order. CreateConfigJob lets concurrent
 * refresh callers share a single RefreshTokensJob through the shared configJob field, guarded by
 * configMutex. RefreshTokensJob refreshes through JwtLoginManager and, on a retryable status,
 * clears tokens, publishes invalid-token events and returns null. FileUploadBody streams a file as
 * an octet-stream request body.
 */
package velroro

import app.json.JsonObjectUtilsKt.isValidObject
import app.settings.CloudSettings.instance as CloudSettings
import cloudmodel.CloudError
import cloudmodel.CloudResponse
import com.bd.android.shared.BDUtils
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.zendarex.CircuitBreaker
import http.HttpClientFactory
import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

class CloudService {

    // Requests. The senders below are written from what SharedCloudComm and the inner classes
    // call: every request goes through one Ktor client whose bearer tokens come from
    // CloudSettings (CreateConfigTokens) and are refreshed once through CreateConfigJob when the
    // server answers 401. Replies are parsed by CloudCommUtils.processResponse, and each service
    // and method is guarded by the CircuitBreaker, which must have been initialised.

    private var servers: List<String> = emptyList()
    private var ready = false
    private var configJob: Deferred<BearerTokens?>? = null
    private val configMutex = Mutex()
    private var client: HttpClient = buildClient { CreateConfigTokens()() }

    private fun buildClient(tokens: suspend () -> BearerTokens?): HttpClient =
        HttpClientFactory.createHttpClient().config {
            install(Auth) {
                bearer {
                    loadTokens { tokens() }
                    refreshTokens { with(CreateConfigJob()) { invoke() } }
                    sendWithoutRequest {
                        CloudSettings.isJwtEnabled && CloudCommUtils.instance.isAuthRequired(it.url.buildString())
                    }
                }
            }
        }

    fun setServers(servers: List<String>) {
        this.servers = servers
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    /**
     * Drops the client, and with it the bearer tokens it loaded, so the next request reads the
     * tokens stored now.
     */
    fun clearCache() {
        client.close()
        client = buildClient { CreateConfigTokens()() }
    }

    /**
     * Posts the body to the service on each server in turn (only [server] when one is given) and
     * stops at the first 2xx reply; null when there is no server or the client is not ready.
     */
    suspend fun request(path: String, body: String, server: String? = null, timeout: Int? = null): CloudResponse? {
        if (!ready) return null
        val targets = server?.let { listOf(it) } ?: servers
        var response: CloudResponse? = null
        for (target in targets) {
            response = sendRequest(queryCount++, target, path, body, "application/json",
                CloudSettings.isJwtEnabled, "", false, timeout, true)
            if (response.statusCode in 200..299) break
        }
        return response
    }

    suspend fun send(path: String, body: String, server: String? = null): CloudResponse? = request(path, body, server)

    suspend fun ask(queryId: Int, server: String, service: String?, payload: String, contentType: String, timeout: Int? = null): CloudResponse? =
        sendRequest(queryId, server, service, payload, contentType, CloudSettings.isJwtEnabled, "", false, timeout, true)

    /**
     * Gets [path] with the parameters in the query; a path that is not a full URL goes to the
     * first server.
     */
    suspend fun sendRequest(path: String, parameters: Map<String, String>, isFullUrl: Boolean, timeout: Int?): CloudResponse? {
        val server = if (isFullUrl) path else servers.firstOrNull() ?: return null
        val url = CloudCommUtils.instance.createServiceUrl(server, if (isFullUrl) "" else path, isFullUrl)
        return call(null, null) {
            client.get(url) {
                parameters.forEach { (key, value) -> parameter(key, value) }
                timeout?.let { ms -> timeout { requestTimeoutMillis = ms.toLong() } }
            }
        }
    }

    /**
     * Uploads the file at [path] to [url]; a 200 reply gets the upload [id] added, as the file
     * uploaders of the app report it.
     */
    suspend fun sendWithHeaders(path: String, url: String, id: String): CloudResponse? {
        val response = call(null, null) { client.post(url) { setBody(FileUploadBody(path.toPath())) } }
        val body = response.body
        if (response.statusCode == 200 && body != null && isValidObject(body)) {
            response.body = JSONObject(body).put("id", id).toString()
        }
        return response
    }

    suspend fun sendRequest(
        queryId: Int, server: String, service: String?, data: String, contentType: String,
        isJwtServiceRequest: Boolean, accessToken: String, usesCustomUrl: Boolean,
        customTimeout: Int?, guarded: Boolean
    ): CloudResponse {
        val url = CloudCommUtils.instance.createServiceUrl(server, service, usesCustomUrl)
        val method = Regex("\"method\"\\s*:\\s*\"([a-zA-Z0-9-_]*)\"").find(data)?.groupValues?.get(1) ?: ""
        val breaker = if (guarded && service != null) CircuitBreaker.getInstance() else null
        if (breaker != null && service != null) {
            val alive = breaker.isServiceAlive(service, method)
            val last = alive.lastResponse
            if (!alive.isServiceAlive && last?.first != null && last.second != null) {
                BDUtils.logDebugDebug(TAG, "request ($queryId) to $url blocked by the circuit breaker")
                return CloudCommUtils.instance.processResponse(last.second, false, queryId, last.first!!)
            }
        }
        val payload = if (isJwtServiceRequest) CloudCommUtils.instance.stripUserToken(data, false) else data
        // A request with its own token runs on a client that offers only that token.
        val http = if (accessToken.isNotEmpty()) buildClient { TokenPairProvider(accessToken)() } else client
        BDUtils.logDebugDebug(TAG, "making POST request ($queryId) to: $url")
        val response = try {
            call(breaker, service, method) {
                http.post(url) {
                    header("X-Nimbus-UUID", CloudSettings.clientUuid)
                    setBody(io.ktor.http.content.TextContent(payload, ContentType.parse(contentType)))
                    customTimeout?.let { ms -> timeout { requestTimeoutMillis = ms.toLong() } }
                }
            }
        } finally {
            if (http !== client) http.close()
        }
        return response
    }

    /**
     * Runs one HTTP exchange and turns its outcome into a CloudResponse: a reply through
     * CloudCommUtils.processResponse (a non-2xx reply without an error object gets one with its
     * status), a failure into the negative codes the app uses. The breaker, when given, records
     * the outcome.
     */
    private suspend fun call(
        breaker: CircuitBreaker?, service: String?, method: String = "",
        exchange: suspend () -> HttpResponse
    ): CloudResponse {
        val now = System.currentTimeMillis()
        return try {
            val reply = exchange()
            val text = reply.bodyAsText()
            val status = reply.status.value
            val response = CloudCommUtils.instance.processResponse(text, reply.status.isSuccess(), text.length, status)
            if (!reply.status.isSuccess() && response.error == null) {
                response.error = CloudError(status, "HTTP $status", text)
            }
            if (breaker != null && service != null) {
                val error = response.error
                if (error == null) breaker.addSuccessEvent(service, method, now)
                else breaker.addErrorEvent(service, method, now, text, error.code, if (reply.status.isSuccess()) null else status)
            }
            response
        } catch (e: IOException) {
            val code = when (e) {
                is UnknownHostException -> -102
                is SocketTimeoutException -> -103
                is SSLHandshakeException -> -105
                else -> -110
            }
            BDUtils.logDebugError(TAG, "request failed: $e")
            // An unresolved host is not counted against the service.
            if (breaker != null && service != null && code != -102) {
                breaker.addErrorEvent(service, method, now, e.toString(), null, code)
            }
            CloudResponse(null, CloudError(code, e.toString())).apply { statusCode = code }
        }
    }

    /**
     * Combines the replies of several requests in order: the bodies as one JSON array, the first
     * error, and the first non-2xx status (200 when all succeeded).
     */
    private fun List<CloudResponse>.combine(): CloudResponse {
        val bodies = JSONArray()
        forEach { bodies.put(it.body) }
        return CloudResponse(bodies.toString(), firstOrNull { it.error != null }?.error).apply {
            statusCode = this@combine.firstOrNull { it.statusCode !in 200..299 }?.statusCode ?: 200
        }
    }

    private fun clearTokens() {
        CloudSettings.clearAccessToken()
        CloudSettings.clearRefreshToken()
    }

    /**
     * Tells the account layer that the stored tokens were refused.
     */
    fun publishInvalidTokenEvent() {
        EventBus.getDefault().post(Events.InvalidCredentials("INVALID_TOKENS"))
    }

    companion object {
        private const val TAG = "BdCloudCommWrapper"
        private var queryCount = 0

        /**
         * The request body as the network log shows it: without the user token.
         */
        @JvmStatic
        fun formatBody(body: String?): String? = body?.let { CloudCommUtils.instance.stripUserToken(it, true) }
    }

    /**
     * Contains request data. Takes resources data by groups and executes multiple requests
     * by every resource selected in groups
     *
     * @property groups       Group services mapped to the data sent to each of them
     * @property queryId      Identifier for the group of requests
     * @property server       Resource/Group service to send request to
     * @property contentType  Formatting of request body (like json)
     * @property isJwtServiceRequest  true if JWT token is used to identify user in cloud, otherwise false
     * @property accessToken  Access token passed on to every request
     * @property usesCustomUrl  true if url value should not be retrieved from global values
     * @property customTimeout Request timeout - can override default value in settings
     *
     */
    inner class AskAllRequests(
        private val groups: Map<String, String>,
        private val queryId: Int,
        private val server: String,
        private val contentType: String,
        private val isJwtServiceRequest: Boolean,
        private val accessToken: String,
        private val usesCustomUrl: Boolean,
        private val customTimeout: Int? = null,
    ){
        /**
         * Sends all requests from array as separate ones asynchronously with coroutines
         *
         * @return Responses of all requests combined, in the order of the groups
         */
        suspend operator fun CoroutineScope.invoke(): CloudResponse {
            // Every group's request is started before any is awaited, so they run concurrently; an
            // empty groups map gives combine() an empty list.
            val deferredList = groups.map { (group, resource) ->
                async { AskSingleRequest(group, resource)() }
            }
            // Awaiting in list order keeps results aligned with the groups' iteration order,
            // whatever order the requests finish in.
            return deferredList.map { it.await() }.combine()
        }

        inner class AskSingleRequest(private val groupService: String, private val dataArray: String) {
            /**
             * Only groupService and dataArray vary per group; every other argument comes unchanged
             * from the enclosing AskAllRequests.
             */
            suspend operator fun invoke(): CloudResponse = sendRequest(
                queryId, server, groupService, dataArray, contentType,
                isJwtServiceRequest, accessToken, usesCustomUrl, customTimeout, true
            )
        }
    }

    /**
     * Wraps a fixed access token with an empty refresh token string.
     */
    class TokenPairProvider(private val token: String) {
        suspend operator fun invoke(): BearerTokens = BearerTokens(token, "")
    }

    class CreateConfigTokens {
        suspend operator fun invoke(): BearerTokens {
            // Reads CloudSettings on each call, so tokens stored by a refresh are picked up next
            // time.
            val tokens = CloudSettings
            return BearerTokens(tokens.accessToken, tokens.refreshToken)
        }
    }

    inner class CreateConfigJob {
        /**
         * Shares one refresh job between concurrent callers and clears it once it is done
         */
        suspend operator fun RefreshTokensParams.invoke(): BearerTokens? {
            // This check runs without the lock, so callers arriving during a refresh simply await
            // the running job's result.
            val existingJob = configJob
            if (existingJob != null && existingJob.isActive) {
                return existingJob.await()
            }

            // Rechecks under the mutex so that two callers who both missed the fast path start
            // only one job.
            val newJob = configMutex.withLock {
                var job = configJob
                if (job == null || !job.isActive) {
                    // The scope is built from the first caller's coroutine context without its Job,
                    // so the shared job does not end when that caller is cancelled.
                    job = CoroutineScope(coroutineContext.minusKey(Job)).async { RefreshTokensJob()() }
                    configJob = job
                }
                job
            }

            // The finally block runs on success, failure or cancellation, so the next refresh
            // request always starts a new job.
            try {
                return newJob.await()
            } finally {
                configMutex.withLock {
                    // The identity check keeps a newer job, installed by another caller after this
                    // one finished, from being cleared.
                    if (configJob === newJob) {
                        configJob = null
                    }
                }
            }
        }
    }

    inner class RefreshTokensJob {
        suspend operator fun invoke(): BearerTokens? {
            val tokens = JwtLoginManager.refreshTokens()

            if(JwtLoginManager.isInvalidTokenStatus(tokens.statusCode)){
                BDUtils.logDebugError(
                    "BdCloudCommWrapper",
                    "Invalid token for refresh tokens. Publishing INVALID_TOKEN event! HttpCode: ${tokens.statusCode}"
                )

                // A status that isInvalidTokenStatus accepts is handled as a failed refresh: stored
                // tokens are cleared and listeners are told the token is invalid.
                clearTokens()

                publishInvalidTokenEvent()
                CloudCommUtils.instance.sendAuthenticationEvent("BLACKLISTED_TOKEN", null)

                // Null tells the authentication caller that no tokens are available.
                return null
            }

            // Tokens are read back from CloudSettings rather than from the response, so this
            // relies on refreshTokens having stored the new pair there.
            val settings = CloudSettings
            val accessToken = settings.accessToken
            val refreshToken = settings.refreshToken

            BDUtils.logDebugDebug(
                "BdCloudCommWrapper",
                "TOKENS WERE REFRESHED"
            )

            return BearerTokens(accessToken, refreshToken)
        }
    }

    class FileUploadBody(private val path: Path): OutgoingContent.WriteChannelContent() {
        override val contentType: ContentType = ContentType.Application.OctetStream

        override suspend fun writeTo(channel: ByteWriteChannel) {
            try {
                HttpClientFactory.getDispatcher().source(path).buffer().use { inputFile ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    // read returns -1 at end of file; only bytesRead bytes are written, so a final
                    // short read of 100 bytes writes just 100.
                    while (inputFile.read(buffer).also { bytesRead = it } != -1) {
                        channel.writeFully(buffer, 0, bytesRead)
                    }
                }
            } catch (e: Throwable) {
                // Any failure while reading the file or writing to the channel reaches the caller
                // as an UploadException wrapping the cause.
                throw UploadException(e)
            }
        }
    }
}
