package analytics

/**
 * One analytics event handed to [EventDispatcher]: its name and its parameters.
 */
data class EventPayload(val name: String, val data: Map<String, Any?>)
