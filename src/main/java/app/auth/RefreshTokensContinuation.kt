/*
 * Refreshes the JWT tokens and branches on whether the response status counts as an invalid token.
 * On an invalid token it publishes an invalid-token event, reports a wrong_credentials
 * authentication and returns null; otherwise it reports success and returns the tokens held in
 * AppSettings.
 */
package app.auth

import app.settings.AppSettings
import analytics.EventPayload as ReportEvent
import com.bd.android.shared.BDUtils
import velroro.CloudService
import velroro.JwtLoginManager
import analytics.EventDispatcher
import io.ktor.client.plugins.auth.providers.BearerTokens as TokenPair

private const val TAG = "BdCloudCommWrapper"

/**
 * Refreshes the tokens and reports the authentication result.
 */
suspend fun CloudService.refreshTokensContinuation(): TokenPair? {

    val oAuth2Response = JwtLoginManager.refreshTokens()

    // Any status not judged invalid, including other error codes, takes the success path.
    when (JwtLoginManager.isInvalidTokenStatus(oAuth2Response.statusCode)) {
        true -> {
            BDUtils.logDebugError(
                TAG, "Invalid token for refresh tokens. Publishing INVALID_TOKEN event"
            )
            publishInvalidTokenEvent()
            EventDispatcher.dispatch(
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
		BDUtils.logDebugDebug(
                TAG,
                "Refreshed tokens"
            )
            // The pair is read from AppSettings, not from oAuth2Response.
            val tokenPair = TokenPair(AppSettings.accessToken, AppSettings.refreshToken)
            EventDispatcher.dispatch(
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

    // Reached only after the invalid-token branch, because the other branch returns.
    return null
}
