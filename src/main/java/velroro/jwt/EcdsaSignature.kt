package velroro.jwt

/**
 * Wraps a raw signature, r followed by s, for the algorithm named in the token header.
 */
class EcdsaSignature(
    private val signature: ByteArray,
    algName: String
) {
    enum class Algorithm(val value: String) {
        ES256("ES256"),
        ES384("ES384"),
        ES512("ES512");
    }

    private val algorithm: Algorithm = when (algName) {
        "ES256" -> Algorithm.ES256
        "ES384" -> Algorithm.ES384
        "ES512" -> Algorithm.ES512
        else -> throw IllegalArgumentException("Unsupported algorithm: $algName")
    }

    fun getFieldSize(): Int {
        return when (algorithm) {
            Algorithm.ES256 -> 256
            Algorithm.ES384 -> 384
            // ES512 runs on curve P-521, whose field is 521 bits rather than 512.
            Algorithm.ES512 -> 521
        }
    }

    // Rounded up to whole bytes, so P-521 coordinates take 66 bytes
    fun getCoordinateLength(): Int = (getFieldSize() + 7) / 8

    fun getCurveName(): String {
        return when (algorithm) {
            Algorithm.ES256 -> "secp256r1"
            Algorithm.ES384 -> "secp384r1"
            Algorithm.ES512 -> "secp521r1"
        }
    }

    private fun toDerSequence(range1: ByteArray, range2: ByteArray): ByteArray {
        val sequObject = encodeInteger(range1) + encodeInteger(range2)
        return byteArrayOf(0x30) + encodeLength(sequObject.size) + sequObject
    }

    private fun encodeInteger(raw: ByteArray): ByteArray {
        // Requires a non-empty array. Leading zero bytes are dropped (one byte stays), as DER
        // integers are minimal. A first byte of 0x80 or more then gets a 0x00 prefix, so a
        // 32-byte r starting 0x9A encodes as 02 21 00 9A and so on.
        val toEncode = raw.copyOfRange(raw.takeWhile { it == 0.toByte() }.size.coerceAtMost(raw.size - 1), raw.size)
        var prefix = if ((toEncode[0].toInt() and 0x80) != 0) {
            byteArrayOf(0x00) // Leading zero keeps the value from being read as negative
        } else {
            byteArrayOf()
        }
        return byteArrayOf(0x02) + encodeLength(prefix.size + toEncode.size) + prefix + toEncode
    }

    private fun encodeLength(length: Int): ByteArray {
        if (length < 128) { // <=> bitLength of Int is not bigger then 7
            return byteArrayOf(length.toByte())
        } else {
            // Long form is the count of length bytes with the high bit set, then the length bytes:
            // 200 becomes 0x81 0xC8.
            val bigIntValue = length
            val fixedLengthBytes = (32 - bigIntValue.countLeadingZeroBits()) / 8
            val lengthPrefix = ByteArray(fixedLengthBytes)
            for (i in 0 until fixedLengthBytes) {
                lengthPrefix[i] = ((length shr ((fixedLengthBytes - i - 1) * 8)) and 0xFF).toByte()
            }
            val toPrepend = (fixedLengthBytes or 0b10000000).toByte()
            return byteArrayOf(toPrepend) + lengthPrefix
        }
    }

    /** Encodes the raw r||s signature as a DER sequence of two integers */
    fun toDerSignature(): ByteArray {
        // Assumes the signature is exactly two coordinates long: for ES256, 64 bytes split into r
        // as bytes 0 to 31 and s as bytes 32 to 63.
        val coordinateLength = getCoordinateLength()
        return toDerSequence(
            signature.copyOfRange(0, coordinateLength),
            signature.copyOfRange(coordinateLength, signature.size)
        )
    }
}
