package http.content

import ek.g_2
import ek.p_2
import sk.e_2
import sk.h_2

sealed class Content {
    open val contentType: g_2? get() = null
    open val contentLength: Long? get() = null
    open val status: p_2? get() = p_2.a.a()

    abstract class NoContent : Content()

    abstract class ByteContent : Content() {
        abstract fun bytes(): ByteArray
    }

    abstract class WriteChannelContent : Content() {
        abstract suspend fun writeTo(channel: h_2)
    }

    abstract class StreamContent : Content() {
        abstract fun readFrom(): e_2
    }

    abstract class DelegatingContent protected constructor() : Content() {
        /**
         * Must be assigned before any overridden getter runs, or reading it throws; only this
         * class can assign it.
         */
        lateinit var delegate: Content
            private set

        /**
         * Length, type and status all come from the delegate.
         */
        override val contentLength: Long?
            get() = delegate.contentLength

        override val contentType: g_2?
            get() = delegate.contentType

        override val status: p_2?
            get() = delegate.status
    }
}
