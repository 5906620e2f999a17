package telemetry.db

import time.Clock

/**
 * One stored telemetry event: its name, when it happened and its parameters as JSON.
 */
data class EventEntity(val name: String, val time: Long = Clock.now(), val json: String? = null)
