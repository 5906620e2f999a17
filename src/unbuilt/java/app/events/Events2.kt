package app.events

class Events2 {
    private val handlers = mk.e_2<EventDefinition<*>, ok.a_2>()

    /**
     * Every handler runs even if earlier ones throw. The first exception is rethrown after the
     * loop, with later ones attached as suppressed.
     */
    fun <T> raise(definition: EventDefinition<T>, value: T) {
        var exception: Throwable? = null
        // Null means nothing is registered, so raising does nothing.
        val list = handlers.a(definition)
        if (list != null) {
            // Walk the linked list until it wraps back to its head.
            var node = list.e() as ok.c_2
            while (node != list) {
                // Nodes that are not handlers are skipped.
                if (node is HandlerNode) {
                    try {
                        (node.handler as (T) -> Unit)(value)
                    } catch (e: Throwable) {
                        if (exception != null) {
                            exception.addSuppressed(e)
                        } else {
                            exception = e
                        }
                    }
                }
                node = node.f()
            }
        }
        if (exception != null) {
            throw exception
        }
    }

    private class HandlerNode(val handler: Function1<*, Unit>) : ok.c_2(), qo.h1_2 {
        override fun z() {
            i()
        }
    }
}
