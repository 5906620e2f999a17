/*
 * Serves a string as byte content, encoding it once at construction so that the length and the
 * bytes always agree.
 */
package http.content

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset
import io.ktor.utils.io.core.toByteArray

class TextContent(
    private val text: String,
    override val contentType: ContentType,
    status: HttpStatusCode? = null
) : Content.ByteContent() {
    override val status: HttpStatusCode? = status

    // Encoded with the content type's charset, UTF-8 when it names none
    private val bytes: ByteArray = text.toByteArray(contentType.charset() ?: Charsets.UTF_8)

    override val contentLength: Long
        get() = bytes.size.toLong()

    /**
     * Returns the same array on every call.
     */
    override fun bytes(): ByteArray = bytes

    /**
     * Shows at most the first 30 characters of the text.
     */
    override fun toString(): String = "TextContent[$contentType] \"${text.take(30)}\""

}
