package http.content

import ek.d0_2
import ek.g_2
import ek.h_2
import uk.f_2

class TextContent(
    private val text: String,
    override val contentType: g_2,
    status: d0_2? = null
) : Content.ByteContent() {
    private val statusCode: d0_2? = status

    // Encoded with the content type's charset, UTF-8 when it names none
    private val bytes: ByteArray = f_2.c(text, h_2.a(contentType) ?: Charsets.UTF_8)

    /**
     * Counts encoded bytes, not characters: "é" in UTF-8 gives 2.
     */
    override val contentLength: Long
        get() = bytes.size.toLong()

    override fun bytes(): ByteArray = bytes

    /**
     * Shows at most 30 characters of the text.
     */
    override fun toString(): String = "TextContent[$contentType] \"${text.take(30)}\""

}
