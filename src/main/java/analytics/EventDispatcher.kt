package analytics

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The analytics sink: code anywhere in the app dispatches events here, and the event layer
 * (EventManager.init registers its listener) turns them into stored telemetry. Events dispatched
 * while no listener is registered are dropped.
 */
object EventDispatcher {
    private val listeners = CopyOnWriteArrayList<EventListener>()

    @JvmStatic
    fun register(listener: EventListener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun dispatch(event: EventPayload) {
        for (listener in listeners) {
            listener.onEvent(event)
        }
    }
}
