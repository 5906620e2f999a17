/*
 * Wraps an outgoing Ktor request body so that reading it reports upload progress to a
 * ProgressListener. readFrom turns whichever body type the delegate holds into a ByteReadChannel.
 * It then wraps that channel with observable and passes it the delegate's content length. Length,
 * type and status are passed through unchanged.
 */
package httpclient.observable

import io.ktor.client.content.ProgressListener
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writer
import kotlinx.coroutines.GlobalScope
import kotlin.coroutines.CoroutineContext

class ObservableOutgoingContent(
    private val delegate: OutgoingContent,
    private val callContext: CoroutineContext,
    private val listener: ProgressListener
) : OutgoingContent.ReadChannelContent() {

    private fun getContent(delegate: OutgoingContent): ByteReadChannel {
        return when (delegate) {
            is OutgoingContent.NoContent -> ByteReadChannel.Empty
            is OutgoingContent.ReadChannelContent -> delegate.readFrom()
            is OutgoingContent.ByteArrayContent -> ByteReadChannel(delegate.bytes())
            is OutgoingContent.WriteChannelContent -> {
                // A write-channel body has no channel to read from, so a writer coroutine in
                // callContext runs writeTo, and its channel is returned with auto-flush on.
                GlobalScope.writer(callContext, true) {
                    delegate.writeTo(channel)
                }.channel
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    override val contentLength: Long?
        get() = delegate.contentLength

    override val contentType: ContentType?
        get() = delegate.contentType

    override val status: HttpStatusCode?
        get() = delegate.status

    override fun readFrom(): ByteReadChannel = getContent(delegate).observable(callContext, contentLength, listener)
}

/**
 * Copies this channel into a new one while reporting the bytes sent so far and the total
 * (-1 when unknown) to the listener; an empty body reports once at the end.
 */
private fun ByteReadChannel.observable(context: CoroutineContext, contentLength: Long?, listener: ProgressListener): ByteReadChannel =
    GlobalScope.writer(context, true) {
        val buffer = ByteArray(8192)
        val total = contentLength ?: -1
        var sent = 0L
        while (!this@observable.isClosedForRead) {
            val read = this@observable.readAvailable(buffer, 0, buffer.size)
            if (read < 0) break
            channel.writeFully(buffer, 0, read)
            sent += read
            listener(sent, total)
        }
        val cause = this@observable.closedCause
        channel.close(cause)
        if (cause == null && sent == 0L) listener(sent, total)
    }.channel
