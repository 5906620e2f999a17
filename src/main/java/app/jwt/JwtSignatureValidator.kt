package app.jwt

import velroro.jwt.EcdsaSignature
import velroro.jwt.JwtKey
import velroro.jwt.JwtToken
import com.bd.android.shared.BDUtils
import java.util.Base64
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/**
 * JWT signature verifier.
 *
 * Validates ECDSA signatures from JWT tokens using the Java standard
 * Signature API with SHA256withECDSA.
 */
object JwtSignatureValidator {

    /**
     * Maps the base64url characters '-' and '_' to the standard '+' and '/'. No padding is added.
     */
    private fun decodeBase64Url(coord: String): ByteArray =
        Base64.getDecoder().decode(
            coord.replace("-", "+").replace("_", "/")
        )

    private fun buildPublicKey(jwtKey: JwtKey, ecGenParam: String): ECPublicKey {
        val params = AlgorithmParameters.getInstance("EC")
        // Failures while building the key are not caught here, so verifyToken throws instead of
        // returning false.
        params.init(ECGenParameterSpec(ecGenParam))
        val ecParams = params.getParameterSpec(ECParameterSpec::class.java)

        val xBytes = decodeBase64Url(jwtKey.x)
        val yBytes = decodeBase64Url(jwtKey.y)

        // Signum 1 reads the bytes as unsigned big-endian, so a leading high bit does not make a
        // coordinate negative.
        val point = ECPoint(BigInteger(1, xBytes), BigInteger(1, yBytes))
        val pubKey = KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(point, ecParams)) as ECPublicKey

        return pubKey
    }

    // ── Signature verification ──────────────────────────────────────────────

    private fun verifySignature(
        signature: EcdsaSignature,
        header: String,
        payload: String,
        publicKey: ECPublicKey
    ): Boolean {
        return try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey)

            // The signed message is "header.payload"
            sig.update(header.toByteArray(Charsets.UTF_8))
            // The signed input is exactly header + "." + payload as UTF-8 bytes.
            sig.update('.'.code.toByte())
            sig.update(payload.toByteArray(Charsets.UTF_8))

            // SHA256withECDSA in the Java API verifies DER-encoded signatures.
            val derSignature = signature.toDerSignature()
            sig.verify(derSignature)
        } catch (e: Exception) {
            BDUtils.logDebugError(
                "JwtSignatureValidator",
                "verifySignatureES256: Error verifying signature: ${e.message}"
            )
            // Any failure during verification counts as an invalid signature.
            false
        }
    }

    fun verifyToken(token: JwtToken, key: JwtKey): Boolean {
        val signature = token.toEcdsaSignature()

        // The key is built on its own curve, the one its algorithm names, whatever the token's
        // header says.
        val publicKey = buildPublicKey(key, EcdsaSignature(byteArrayOf(), key.alg).getCurveName())
        return verifySignature(signature, token.header, token.payload, publicKey)
    }
}
