package jwt

import velroro.jwt.JwtToken
import velroro.jwt.JwtTokenManager

/**
 * Outcome of checking a token: Valid, or Invalid with the reason it was refused.
 */
sealed class TokenValidation {
    object Valid : TokenValidation()

    class Invalid(val reason: Reason) : TokenValidation()

    enum class Reason { MALFORMED, EXPIRED, INVALID_SIGNATURE }
}

/**
 * Checks a token the way JwtTokenManager.handleToken does (which also stores a valid access or
 * refresh token), and names the reason when it is refused.
 */
object TokenValidator {
    suspend fun validate(token: JwtToken): TokenValidation = when {
        !token.parse() -> TokenValidation.Invalid(TokenValidation.Reason.MALFORMED)
        token.isExpired() -> TokenValidation.Invalid(TokenValidation.Reason.EXPIRED)
        !JwtTokenManager.handleToken(token) -> TokenValidation.Invalid(TokenValidation.Reason.INVALID_SIGNATURE)
        else -> TokenValidation.Valid
    }
}
