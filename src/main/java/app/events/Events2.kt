/*
 * Dispatches a value to every handler stored under an EventDefinition, where each key maps to a
 * lock-free linked list of HandlerNode entries in a copy-on-write map. raise walks the list from
 * the head's next node until it wraps back to the head, calling each handler in order and
 * collecting failures so that one throwing handler does not stop the rest. HandlerNode.dispose
 * unlinks its node from the list.
 */
@file:OptIn(InternalAPI::class)

package app.events

import io.ktor.util.InternalAPI
import io.ktor.util.collections.CopyOnWriteHashMap
import io.ktor.util.internal.LockFreeLinkedListHead
import io.ktor.util.internal.LockFreeLinkedListNode
import kotlinx.coroutines.DisposableHandle

class Events2 {
    /**
     * A definition with no list here makes raise do nothing.
     */
    private val handlers = CopyOnWriteHashMap<EventDefinition<*>, LockFreeLinkedListHead>()

    fun <T> raise(definition: EventDefinition<T>, value: T) {
        var exception: Throwable? = null
        val list = handlers[definition]
        if (list != null) {
            // Walk the linked list until it wraps back to its head.
            var node = list.next as LockFreeLinkedListNode
            while (node != list) {
                if (node is HandlerNode) {
                    try {
                        (node.handler as (T) -> Unit)(value)
                    } catch (e: Throwable) {
                        // The first failure is rethrown once all handlers have run, and later ones
                        // are attached as suppressed; for example, failures A then B throw A with
                        // B suppressed.
                        if (exception != null) {
                            exception.addSuppressed(e)
                        } else {
                            exception = e
                        }
                    }
                }
                node = node.nextNode
            }
        }
        if (exception != null) {
            throw exception
        }
    }

    /**
     * Wraps a handler as a list node, and dispose unlinks it so later raise calls no longer reach
     * it.
     */
    private class HandlerNode(val handler: Function1<*, Unit>) : LockFreeLinkedListNode(), DisposableHandle {
        override fun dispose() {
            remove()
        }
    }
}
