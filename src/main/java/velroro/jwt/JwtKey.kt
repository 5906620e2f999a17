/*
 * Holds one elliptic-curve public key entry as a serializable record whose properties map to
 * same-named JSON keys; JwtToken picks one by kid.
 */
package velroro.jwt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JwtKey(
  @SerialName("kty")
  val kty: String,
  @SerialName("x")
  val x: String,
  @SerialName("y")
  val y: String,
  @SerialName("crv")
  val crv: String,
  @SerialName("use")
  val use: String,
  @SerialName("alg")
  val alg: String,
  @SerialName("kid")
  val kid: String
) {
  companion object
}
