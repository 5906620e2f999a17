package shared.sse

import rj.h_2

/**
 * Capability marker for server-sent events.
 */
public data object SSECapability : h_2<Unit>
