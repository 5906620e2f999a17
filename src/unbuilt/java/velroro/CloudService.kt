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

import app.events.AuthEvents
import app.events.TokenStatusEvents
import app.files.fileSystem
import app.logging.Logger
import app.network.CloudResponse
import app.settings.CloudSettings
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock
import okio.Path
import okio.buffer

class CloudService {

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
                    // The scope is built from the first caller's coroutine context, so the shared
                    // job becomes a child of that caller's Job.
                    job = CoroutineScope(coroutineContext).async { RefreshTokensJob()() }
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

            if(JwtLoginManager.isRetryableStatus(tokens.code)){
                Logger.e(
                    "BdCloudCommWrapper",
                    "Invalid token for refresh tokens. Publishing INVALID_TOKEN event! HttpCode: ${tokens.code}"
                )

                // A status that isRetryableStatus accepts is handled as a failed refresh: stored
                // tokens are cleared and listeners are told the token is invalid.
                clearTokens()

                AuthEvents.publishInvalidToken(tokens.body)
                TokenStatusEvents.publish("BLACKLISTED_TOKEN")

                // Null tells the authentication caller that no tokens are available.
                return null
            }

            // Tokens are read back from CloudSettings rather than from the response, so this
            // relies on refreshTokens having stored the new pair there.
            val settings = CloudSettings
            val accessToken = settings.accessToken
            val refreshToken = settings.refreshToken

            Logger.d(
                "BdCloudCommWrapper",
                "TOKENS WERE REFRESHED"
            )

            ScanEventLogger.flush()
            return BearerTokens(accessToken, refreshToken)
        }
    }

    class FileUploadBody(private val path: Path): OutgoingContent.WriteChannelContent() {
        override val contentType: ContentType = ContentType.Application.OctetStream

        override suspend fun writeTo(channel: ByteWriteChannel) {
            try {
                fileSystem().source(path).buffer().use { inputFile ->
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
