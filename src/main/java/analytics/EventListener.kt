package analytics

/**
 * Receives every event dispatched through [EventDispatcher].
 */
fun interface EventListener {
    fun onEvent(event: EventPayload)
}
