/*
 * Wraps a compact JWT string and checks it in stages: parse splits it into header, payload and
 * signature and must succeed first, because the other readers use the lateinit fields it fills.
 * isValid chains parse, the expiry check, key lookup by issuer and kid through JwtTokenManager,
 * and signature verification handed to JwtSignatureValidator. toEcdsaSignature passes the raw
 * signature bytes and the header's alg to EcdsaSignature. Equality and hashing use only the token
 * text and its type.
 */
package velroro.jwt

import app.jwt.JwtSignatureValidator
import app.json.JsonSettings
import app.settings.AppSettings
import com.bd.android.shared.BDUtils
import app.util.normalizeBase64
import io.ktor.util.decodeBase64String
import io.ktor.utils.io.core.toByteArray
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

class JwtToken(
  val token: String,
  val tokenType: TokenType
) {
  enum class TokenType {
    ACCESS,
    REFRESH,
    DISPATCH
  }

  /**
   * Set by parse; reading any of these lateinit fields before parse has set them throws
   * UninitializedPropertyAccessException.
   */
  lateinit var header: String
  lateinit var payload: String
  private lateinit var headerJSON: JsonSettings
  private lateinit var payloadJSON: JsonSettings
  private lateinit var signature: ByteArray

  /**
   * These are the same three names EcdsaSignature accepts, so after a passing header check
   * toEcdsaSignature cannot get an unsupported alg.
   */
  private val supportedAlgorithms = listOf("ES256", "ES384", "ES512")

  private fun readAlgorithm(): String = headerJSON.getString("alg")
  private fun readKeyId(): String = headerJSON.getString("kid")

  private fun hasValidHeader(): Boolean {
    return isSupportedAlgorithm() && matchesTokenType(tokenType)
  }

  private fun isSupportedAlgorithm(): Boolean {
    val alg = readAlgorithm()
    return supportedAlgorithms.contains(alg)
  }

  /**
   * DISPATCH tokens accept any typ value, while access and refresh tokens must carry their exact
   * typ string.
   */
  private fun matchesTokenType(tokenType: TokenType): Boolean {
    val typ = headerJSON.getString("typ")
    return when (tokenType) {
      TokenType.ACCESS -> typ == "at+jwt"
      TokenType.REFRESH -> typ == "rt+jwt"
      TokenType.DISPATCH -> true
    }
  }

  /**
   *  Parse a JWT token into header, payload and signature.
   */
  @OptIn(ExperimentalEncodingApi::class)
  fun parse(): Boolean {
    // A compact JWT is header.payload.signature; an empty segment still counts, so "a..c" yields
    // three parts.
    val parts = token.split(".")
    if (parts.size != 3) {
      BDUtils.logDebugError("JwtToken", "Invalid JWT token. Expected 3 parts, got ${parts.size}")
      return false
    }
    this.header = parts[0]

    try {
      this.headerJSON = JsonSettings(this.header.decodeBase64String())
    } catch (e: Exception) {
      BDUtils.logDebugError("JwtToken", "Invalid JWT token header not a JSON Object: ${this.header}")
      return false
    }

    // The header is checked before the payload is decoded, so payload and payloadJSON stay unset
    // when the header fails.
    if (!hasValidHeader()) {
      BDUtils.logDebugError("JwtToken", "Invalid JWT token header: ${this.headerJSON}")
      return false
    }
    BDUtils.logDebugDebug("JwtToken", "Header: ${this.headerJSON}")

    this.payload = parts[1]
    try {
      this.payloadJSON = JsonSettings(this.payload.decodeBase64String())
    } catch (e: Exception) {
      BDUtils.logDebugError("JwtToken", "Invalid JWT token payload not a JSON Object: ${this.payload}")
      return false
    }
    BDUtils.logDebugDebug("JwtToken", "Payload: ${this.payloadJSON}")

    // Unlike the two JSON steps, this decode is not wrapped in a try, so malformed signature text
    // throws out of parse instead of returning false.
    this.signature = Base64.UrlSafe.decode(normalizeBase64(parts[2].toByteArray()))

    return true
  }

  fun getExpiration(): Long {
    return this.payloadJSON.getLong("exp")
  }

  fun getIssuer(): String {
    return this.payloadJSON.getString("iss")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is JwtToken) return false

    if (token != other.token) return false
    if (tokenType != other.tokenType) return false

    return true
  }

  fun toEcdsaSignature(): EcdsaSignature {
    return EcdsaSignature(this.signature, readAlgorithm())
  }

  suspend fun getKeyForSignature(): JwtKey? {
    // The flag picks which key set JwtTokenManager searches, together with the issuer from the
    // payload.
    val type = tokenType == TokenType.DISPATCH
    val iss = this.getIssuer()
    return JwtTokenManager.getKeys(type, iss)
      .firstOrNull { it.kid == readKeyId() }
  }

  override fun hashCode(): Int {
    var result = token.hashCode()
    result = 31 * result + tokenType.hashCode()
    return result
  }

  @OptIn(ExperimentalTime::class)
  fun isExpired(): Boolean {
    // Compares whole epoch seconds with a strict greater-than, so with exp 1000 the token is still
    // accepted at second 1000 and expired at 1001.
    val now = Clock.System.now().epochSeconds
    val expired = now > this.getExpiration()

    if (expired) {
      BDUtils.logDebugError("JwtToken", "JWT token is expired. Expired at: ${this.getExpiration()}")
      return true
    }

    return false
  }

  suspend fun isValid(): Boolean {
    // The order matters: isExpired reads payloadJSON, which is only set once parse returns true.
    if (!this.parse() || this.isExpired()) {
      return false
    }
    val key = this.getKeyForSignature()
    return this.verifySignature(key)
  }

  fun applyPayloadSettings() {
    // Without an add object nothing changes; each URL is stored only when its string is non-empty.
    val addPayload = this.payloadJSON.getSettings("add") ?: return
    val conn = addPayload.getString("conn")
    if (conn.isNotEmpty()) {
      AppSettings.setConnectUrl(conn)
    }
    val gpn = addPayload.getString("gpn")
    if (gpn.isNotEmpty()) {
      AppSettings.setGpnUrl(gpn)
    }
    val sdns = addPayload.getString("sdns")
    if (sdns.isNotEmpty()) {
      AppSettings.setStrongdnsUrl(sdns)
    }
  }

  @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class)
  fun verifySignature(
    key: JwtKey?
  ): Boolean {
    // A key that was not found counts as a failed check rather than an exception.
    return if (key == null) {
      false
    } else {
      JwtSignatureValidator.verifyToken(this, key)
    }
  }

  override fun toString(): String {
    return "JwtToken(token=$token, type=$tokenType)"
  }

  companion object {
    fun create(
      token: String,
      tokenType: TokenType
    ): JwtToken {
      return JwtToken(token, tokenType)
    }
  }
}
