package app.auth

import io.ktor.client.plugins.auth.providers.BearerTokens as TokenPair

/**
 * Token pair holding the given token and an empty refresh token.
 */
fun askContinuation(cont: String) = TokenPair(cont, "")
