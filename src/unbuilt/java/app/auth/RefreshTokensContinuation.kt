package app.auth

import app.settings.AppSettings
import events.ReportEvent
import logging.AppLogger
import reporting.EventReporter
import tokens.TokenPair

private const val TAG = "BdCloudCommWrapper"

/**
 * Refreshes the tokens and reports the authentication result.
 */
suspend fun CloudService.refreshTokensContinuation(): TokenPair? {

    val oAuth2Response = JwtLoginManager.refreshTokens()

    // Only a rejected status publishes INVALID_TOKEN and yields null. Every other status is
    // reported as success.
    when (JwtLoginManager.isTokenRejected(oAuth2Response.status())) {
        true -> {
            AppLogger.warning(
                TAG, "Invalid token for refresh tokens. Publishing INVALID_TOKEN event"
            )
            publishInvalidTokenEvent()
            EventReporter.report(
                ReportEvent(
                    "m_account_authenticated",
                    mapOf(
                        "authentication_type" to "jwt_validation",
                        "authentication_status" to "wrong_credentials",
                        "authentication_fail_reason" to "invalid tokens"
                    )
                )
            )
        }
        else -> {
		AppLogger.debug(
                TAG,
                "Refreshed tokens"
            )
            // The pair comes from AppSettings, not from oAuth2Response.
            val tokenPair = TokenPair(AppSettings.getAccessToken(), AppSettings.getRefreshToken())
            EventReporter.report(
                ReportEvent(
                    "m_account_authenticated",
                    mapOf(
                        "authentication_type" to "jwt_validation",
                        "authentication_status" to "success"
                    )
                )
            )
            return tokenPair
        }
    }

    // Reached only after a rejected token.
    return null
}
