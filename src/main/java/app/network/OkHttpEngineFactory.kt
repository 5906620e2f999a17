/*
 * Builds a Ktor OkHttp engine from an OkHttpConfig after applying the caller's block. It maps the
 * client, WebSocket factory, configBlock and proxy across, and uses maxConnections as the client
 * cache size.
 */
package app.network

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttpEngine

public object OkHttpEngineFactory : HttpClientEngineFactory<OkHttpConfig> {
    override fun create(block: OkHttpConfig.() -> Unit): HttpClientEngine {
        val config = OkHttpConfig().apply(block)

        // The engine takes Ktor's own OkHttp settings, filled here from this config.
        return OkHttpEngine(io.ktor.client.engine.okhttp.OkHttpConfig().also {
            it.preconfigured = config.client
            it.webSocketFactory = config.requestBuilder
            it.clientCacheSize = config.maxConnections
            it.config(config.configBlock)
            it.proxy = config.proxy
        })
    }

    /**
     * Any OkHttpEngineFactory counts as equal, which fits the fixed hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OkHttpEngineFactory) return false
        return true
    }

    override fun hashCode(): Int = -1133440277

    override fun toString(): String = "OkHttp"
}
