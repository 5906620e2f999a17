/*
 * Holds settings for OkHttpEngineFactory, which copies each field onto Ktor's OkHttp engine
 * config.
 */
package app.network

import io.ktor.client.engine.HttpClientEngineConfig
import okhttp3.OkHttpClient
import okhttp3.WebSocket

public class OkHttpConfig : HttpClientEngineConfig() {
    public var client: OkHttpClient? = null
    public var requestBuilder: WebSocket.Factory? = null
    /**
     * Replacing this block drops the defaults below: redirects not followed and retry on
     * connection failure.
     */
    public var configBlock: (OkHttpClient.Builder) -> Unit = ::applyDefaults

    public var maxConnections: Int = 10

    private companion object {
        private fun applyDefaults(builder: OkHttpClient.Builder) {
            builder.followRedirects(false)
            builder.followSslRedirects(false)

            builder.retryOnConnectionFailure(true)
        }
    }
}
