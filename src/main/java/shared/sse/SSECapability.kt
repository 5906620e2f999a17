package shared.sse

import io.ktor.client.engine.HttpClientEngineCapability

/**
 * Capability marker for server-sent events.
 */
public data object SSECapability : HttpClientEngineCapability<Unit>
