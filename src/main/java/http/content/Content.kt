/*
 * Models an HTTP response body as one of four kinds: empty, an in-memory byte array, a writer into
 * a channel, or a readable channel stream. Type, length and status default to null, meaning unset,
 * and subclasses override them.
 */
package http.content

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

sealed class Content {
    open val contentType: ContentType? get() = null
    open val contentLength: Long? get() = null
    open val status: HttpStatusCode? get() = null

    abstract class NoContent : Content()

    abstract class ByteContent : Content() {
        abstract fun bytes(): ByteArray
    }

    abstract class WriteChannelContent : Content() {
        abstract suspend fun writeTo(channel: ByteWriteChannel)
    }

    abstract class StreamContent : Content() {
        abstract fun readFrom(): ByteReadChannel
    }

    /**
     * Reports the wrapped content's type, length and status unless a subclass overrides them.
     */
    abstract class DelegatingContent protected constructor(val delegate: Content) : Content() {
        override val contentLength: Long?
            get() = delegate.contentLength

        override val contentType: ContentType?
            get() = delegate.contentType

        override val status: HttpStatusCode?
            get() = delegate.status
    }
}
