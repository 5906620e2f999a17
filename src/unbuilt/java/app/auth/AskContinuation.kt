package app.auth

import tokens.TokenPair

/**
 * Token pair holding the given token and an empty refresh token.
 */
fun askContinuation(cont: String) = TokenPair(cont, "")
