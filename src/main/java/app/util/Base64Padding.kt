package app.util

/**
 * Adds the '=' padding that base64url text from a JWT leaves out, so a decoder that requires
 * padding accepts it.
 */
fun normalizeBase64(encoded: ByteArray): ByteArray {
    val missing = (4 - encoded.size % 4) % 4
    return encoded + ByteArray(missing) { '='.code.toByte() }
}
