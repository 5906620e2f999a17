/*
 * Treats NoContent as empty, looking through any DelegatingContent wrappers.
 */
package http.content

@get:JvmName("isEmpty")
val Content.isEmpty: Boolean
    get() = when (this) {
        is Content.NoContent -> true
        is Content.DelegatingContent -> delegate.isEmpty
        else -> false
    }
