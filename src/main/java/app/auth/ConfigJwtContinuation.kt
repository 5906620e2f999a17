package app.auth

import app.settings.AppSettings
import io.ktor.client.plugins.auth.providers.BearerTokens as TokenPair

/**
 * Token pair holding the stored access and refresh tokens.
 */
fun configJwtContinuation(): TokenPair {
    // Both tokens are read at every call, so the pair follows the current settings.
    return TokenPair(AppSettings.accessToken, AppSettings.refreshToken)
}
