/*
 * Exchanges a user token for a dispatch token, then for access and refresh tokens, and later
 * refreshes those tokens, keeping the results in AppSettings. dispatchUserToken starts the chain
 * through performDispatchTokenRequest, which stores service URLs, checks the dispatch token and
 * passes it to fetchTokens. fetchTokens and refreshTokens both post a grant payload and, on a 200
 * JSON body, hand it to handleTokenRefreshResult, which stores both tokens, the expiry and the
 * refresh endpoint. refreshTokens reads the refresh token and endpoint from AppSettings, so it
 * needs an earlier successful exchange. A null response becomes error -107; rejected or unaccepted
 * tokens become a 409 "Invalid token" response.
 */
package app.auth

import app.json.JsonArrayWrapper
import app.json.JsonSettings
import app.json.isValidJson
import app.network.HttpResponse
import app.network.ResponseError
import app.settings.AppSettings
import app.settings.EnvironmentType
import velroro.jwt.JwtToken
import velroro.jwt.JwtTokenManager

object JwtLoginManager {

    // Format 1.0 carries a single app_id, format 2.0 a list of apps.
    private fun matchesAppId(resultJson: JsonSettings, appId: String): Boolean {
        // A missing format_version counts as "1.0", and any unknown version yields null and so
        // false. For example, with format "2.0", apps [{app_id:"a"},{app_id:"b"}] and appId "b",
        // the loop stops at index 1 and returns true. An empty or missing apps array returns
        // false.
        val resultAppId = when (resultJson.getString("format_version", "1.0")) {
            "1.0" -> resultJson.getString("app_id")
            "2.0" -> {
                val apps = resultJson.getValue("apps") as? JsonArrayWrapper
                if (apps == null || apps.size() == 0) {
                    null
                } else {
                    var matched: String? = null
                    for (i in 0 until apps.size()) {
                        val candidate = apps.getItem(i).getString("app_id")
                        if (candidate == appId) {
                            matched = candidate
                            break
                        }
                    }
                    matched
                }
            }
            else -> null
        }
        // A null from any branch never matches, even if appId itself were empty.
        return resultAppId != null && resultAppId == appId
    }

    /**
     * Sets 409 both in the error and in statusCode, so callers see the same code whichever field
     * they check. The raw server body is kept for inspection.
     */
    private fun buildInvalidTokenResponse(rawResponse: String?): HttpResponse {
        return HttpResponse(error = ResponseError(409, "Invalid token")).apply {
            statusCode = 409
            body = rawResponse ?: "Response is null"
        }
    }

    private suspend fun fetchTokens(
        token: String,
        appId: String,
        verifier: String?,
        redirectUrl: String?
    ): HttpResponse {
        val payload = JsonSettings().apply {
            putString("code", token)
            putString("app_id", appId)
            // The dispatch token is sent as the code under the registration_token grant. Verifier
            // and redirect URL are added only when given.
            putString("grant", "registration_token")
            if (verifier != null) {
                putString("verifier", verifier)
            }
            if (redirectUrl != null) {
                putString("redirect_url", redirectUrl)
            }
        }

        val cloudComm = SharedCloudComm()
        val response = cloudComm.requestPayload("/connect/auth/v1/tokens", payload)
        if (response == null) {
            return HttpResponse(error = ResponseError(-107, "Response is null"))
        }

        when (response.statusCode) {
            200 -> {
                // A 200 with no body or with non-JSON text is returned unchanged, so the caller
                // sees success although no tokens were stored.
                val responseBody = response.body ?: return response
                if (!isValidJson(responseBody)) {
                    return response
                }

                val resultJson = JsonSettings(responseBody)
                // A 200 whose tokens are not accepted is turned into a 409 that carries the body.
                if (!handleTokenRefreshResult(resultJson)) {
                    return buildInvalidTokenResponse(responseBody)
                }
            }
            else -> {
                // Both 401 and 409 are reported as 409; every other status passes through
                // unchanged.
                if (isTokenRejected(response.statusCode)) {
                    return buildInvalidTokenResponse(response.body)
                }
            }
        }
        return response
    }

    private suspend fun handleTokenRefreshResult(resultJson: JsonSettings): Boolean {
        var isSuccess = false
        // Read before the new tokens are handled, so it records whether an access token existed
        // before this exchange.
        val noAccessToken = AppSettings.accessToken.isEmpty()

        val token = JwtToken.parse(
            resultJson.getString("access_token"),
            JwtToken.TokenType.ACCESS
        )
        // Both tokens are parsed and handled even if the access token fails. Expiry and endpoint
        // are written only when both succeed.
        val isSuccessAccessToken = JwtTokenManager.handleToken(token)

        val refreshToken = JwtToken.parse(
            resultJson.getString("refresh_token"),
            JwtToken.TokenType.REFRESH
        )
        val isSuccessRefreshToken = JwtTokenManager.handleToken(refreshToken)

        if (isSuccessAccessToken && isSuccessRefreshToken) {
            AppSettings.apply {
                tokenExpiresIn = resultJson.getLong("expires_in")
                refreshEndpoint = resultJson.getString("refresh_endpoint")
            }
            isSuccess = true

            // The client id is requested only when there was no access token beforehand.
            if (noAccessToken) {
                SharedCloudComm.getClientIdValue()
            }
        }
        return isSuccess
    }

    private suspend fun performDispatchTokenRequest(
        params: JsonSettings,
        appId: String,
        verifier: String? = null,
        redirectUrl: String? = null,
        isAutoLogin: Boolean = false
    ): HttpResponse {
        val cloudComm = SharedCloudComm()
        // Only the BETA environment switches server; all other environments use the default.
        if (AppSettings.serverEnvironment == EnvironmentType.BETA) {
            cloudComm.selectServer("https://beta-connect-eu.api.example")
        }

        val response = cloudComm.callMethod("connect/dcr", "dispatch", params)
            ?: return HttpResponse(error = ResponseError(-107, "Response is null"))

        when (response.statusCode) {
            200 -> {
                val responseBody = response.body ?: return response
                if (!isValidJson(responseBody)) {
                    return response
                }

                val resultJson = JsonSettings(responseBody)
                // The app id check runs only when isAutoLogin is true. dispatchUserToken leaves it
                // false, so it never checks.
                if (isAutoLogin && !matchesAppId(resultJson, appId)) {
                    return HttpResponse(error = ResponseError(-4005, "Incorrect app id"))
                }

                // These URLs are stored before the dispatch token is checked, so they remain even
                // if the token is rejected.
                AppSettings.apply {
                    gpnUrl = resultJson.getString("gpn_url")
                    connectUrl = resultJson.getString("connect_url")
                    strongdnsUrl = resultJson.getString("strongdns_url")
                }

                val token = resultJson.getString("token")
                val dispatchToken = JwtToken.parse(
                    token,
                    JwtToken.TokenType.DISPATCH
                )
                val dispatchTokenSuccess = JwtTokenManager.handleToken(dispatchToken)
                return if (dispatchTokenSuccess) {
                    // The raw token string, not the parsed token, becomes the code for the token
                    // request.
                    fetchTokens(token, appId, verifier, redirectUrl)
                } else {
                    buildInvalidTokenResponse(responseBody)
                }
            }

            // Here only 409 is mapped. A 401 falls to the else branch and is returned as is,
            // unlike in fetchTokens and refreshTokens.
            409 -> return buildInvalidTokenResponse(response.body)
            else -> return response
        }
    }

    /**
     * Only the user token goes into the dispatch params; verifier, redirect URL and auto-login
     * keep their defaults.
     */
    suspend fun dispatchUserToken(userToken: String, appId: String): HttpResponse {
        val params = JsonSettings().apply {
            putString("token", userToken)
        }
        return performDispatchTokenRequest(params, appId)
    }

    fun isTokenRejected(statusCode: Int): Boolean {
        return statusCode == 409 || statusCode == 401
    }

    suspend fun refreshTokens(): HttpResponse {
        val payload = JsonSettings().apply {
            // Uses the refresh token and endpoint stored by an earlier handleTokenRefreshResult.
            putString("code", AppSettings.refreshToken)
            putString("grant", "refresh_token")
        }

        val cloudComm = SharedCloudComm()
        val response = cloudComm.requestPayload(AppSettings.refreshEndpoint, payload)
        if (response == null) {
            return HttpResponse(
                error = ResponseError(-107, "Response is null")
            )
        }

        // Status handling matches fetchTokens: a bad 200 body passes through, and rejected tokens
        // or a 401/409 become a 409.
        when (response.statusCode) {
            200 -> {
                val refreshBody = response.body ?: return response
                if (!isValidJson(refreshBody)) {
                    return response
                }

                val resultJson = JsonSettings(refreshBody)
                if (!handleTokenRefreshResult(resultJson)) {
                    return buildInvalidTokenResponse(refreshBody)
                }
            }

            else -> {
                if (isTokenRejected(response.statusCode)) {
                    return buildInvalidTokenResponse(response.body)
                }
            }
        }
        return response
    }
}
