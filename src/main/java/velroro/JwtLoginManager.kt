/*
 * Signs the app in against a cloud service through a two-step JWT exchange, then refreshes the
 * tokens later. A dispatch request through the "connect/dcr" RPC returns service URLs and a
 * dispatch token, which are stored in CloudSettings. That token is then traded at the tokens
 * endpoint for access and refresh tokens. refreshTokens later posts the stored refresh token to
 * the stored refresh endpoint. Every path ends in handleTokenRefreshResult, which validates the
 * token pair and records the next refresh endpoint.
 */
package velroro

import app.json.JsonArrayWrapper
import app.json.JsonObjectWrapper
import app.json.JsonObjectUtilsKt.isValidObject
import app.settings.CloudSettings.instance as CloudSettings
import app.settings.Environment2
import velroro.jwt.JwtToken as TokenInfo
import velroro.jwt.JwtToken.TokenType
import jwt.TokenValidation
import jwt.TokenValidation.Invalid
import jwt.TokenValidation.Valid
import jwt.TokenValidator
import com.bd.android.shared.BDUtils
import cloudmodel.CloudResponse
import cloudmodel.CloudError as CloudResponseBody

object JwtLoginManager {

    /**
     * A missing format_version counts as "1.0", which keeps a single top-level app_id. "2.0" keeps
     * an "apps" array of objects. Any other format leaves foundAppId null, so the result is false.
     */
    private fun matchesAppId(json: JsonObjectWrapper, appId: String): Boolean {
        val formatVersion: String = json.getString("format_version", "1.0")
        var foundAppId: String? = null
        if (formatVersion != "1.0") {
            if (formatVersion == "2.0") {
                val appsValue = json.get("apps")
                val apps: JsonArrayWrapper? = if (appsValue is JsonArrayWrapper) appsValue else null
                if (apps != null) {
                    if (apps.size == 0) {
                        return false
                    }
                    val count: Int = apps.size
                    var i: Int = 0
                    // The loop stops at the first match; with apps [{app_id:"a"},{app_id:"b"}] and
                    // appId "b" it breaks at i=1 and returns true.
                    while (i < count) {
                        foundAppId = apps.getObject(i).getString("app_id")
                        if (foundAppId == appId) {
                            break
                        }
                        i++
                    }
                }
            }
        } else {
            foundAppId = json.getString("app_id")
        }
        // When nothing matched, foundAppId still holds the last id tried, so this comparison is
        // what finally rejects it.
        return foundAppId != null && foundAppId == appId
    }

    /**
     * Trades a dispatch token, sent as "code", for access and refresh tokens. verifier and
     * redirect_url are added only when given.
     */
    private suspend fun fetchTokens(
        code: String?,
        appId: String?,
        verifier: String?,
        redirectUrl: String?
    ): CloudResponse {
        val request: JsonObjectWrapper = JsonObjectWrapper()
        request.putString("code", code)
        request.putString("app_id", appId)
        request.putString("grant", "registration_token")
        if (verifier != null) {
            request.putString("verifier", verifier)
        }
        if (redirectUrl != null) {
            request.putString("redirect_url", redirectUrl)
        }
        val comm: SharedCloudComm =
            SharedCloudComm()
        // A null reply becomes a local error with code -107 and no status from the server.
        val response: CloudResponse = comm.requestToServer("/connect/auth/v1/tokens", request)
            ?: return CloudResponse(null, CloudResponseBody(-107, "Response is null"))
        val status: Int = response.statusCode
        if (status != 200) {
            // A 409 or 401 becomes a 409 error response with the message "Invalid token"; any
            // other failed status passes through unchanged.
            return (if (isInvalidTokenStatus(status)) buildErrorResponse(response.body) else response)
        }
        val body = response.body
        if (body == null || !isValidObject(body)) {
            return response
        }
        val tokens = JsonObjectWrapper(body)
        // Even a 200 reply is turned into error -1001 when the returned token pair fails
        // validation.
        return if (handleTokenRefreshResult(tokens) is Invalid) buildErrorResponse(
            body,
            "Invalid tokens after refresh/fetch",
            -1001
        ) else response
    }

    /**
     * The response status is the given code (409 when none); the error code is -1002
     * when only a reason is given.
     */
    private fun buildErrorResponse(
        token: String?, message: String? = null,
        code: Int? = null, reason: String? = null
    ): CloudResponse {
        // With nothing but a body given, both the status and the error code are 409. With code
        // -1000 and a reason, both are -1000 and the reason stays attached.
        val statusCode = code ?: 409
        val errorCode = if (reason != null && code == null) {
            -1002
        } else statusCode

        var errorMessage = message
        if (errorMessage == null) {
            errorMessage =
                if (reason == null) "Invalid token" else reason
        }
        return CloudResponse(
            null,
            CloudResponseBody(errorCode, errorMessage, reason)
        ).apply {
            this.statusCode = statusCode
            body = token ?: "Response is null"
        }
    }

    /**
     * Both tokens must be Valid before refresh_endpoint is stored. If both fail, the access
     * token's Invalid is the one returned.
     */
    private suspend fun handleTokenRefreshResult(json: JsonObjectWrapper): TokenValidation {
        // Read first, so that SharedCloudComm is reset only when no access token was stored at the
        // start of this call.
        val hadNoAccessToken = CloudSettings.accessToken.length == 0
        val accessValidation =
            TokenValidator.validate(
                TokenInfo.create(json.getString("access_token"),
                    TokenType.ACCESS))
        val refreshValidation =
            TokenValidator.validate(
                TokenInfo.create(json.getString("refresh_token"),
                    TokenType.REFRESH))
        return if (accessValidation is Valid && refreshValidation is Valid) {
            CloudSettings.refreshEndpoint = json.getString("refresh_endpoint")
            if (hadNoAccessToken) {
                SharedCloudComm.clearCache()
            }
            Valid
        } else if (accessValidation is Invalid) {
            accessValidation
        } else {
            refreshValidation
        }
    }

    /**
     * Runs the dispatch call and, on success, goes straight on to fetchTokens, so the caller gets
     * the final token response.
     */
    private suspend fun performDispatchTokenRequest(
        request: JsonObjectWrapper,
        appId: String,
        verifier: String? = null,
        redirectUrl: String? = null,
        checkAppId: Boolean = false
    ): CloudResponse {
        val comm = SharedCloudComm()
        val environment = CloudSettings.serverEnvironment
        // In the BETA environment the request goes to a separate server name; every other
        // environment uses the SharedCloudComm default.
        if (environment == Environment2.BETA) {
            comm.setServerName("https://beta-connect-eu.cloud.example")
        }
        val response = comm.requestRpc("connect/dcr", "dispatch", request)
            ?: return CloudResponse(null, CloudResponseBody(-107, "Response is null"))
        return when (response.statusCode) {
            200 -> {
                val body = response.body
                if (body != null && isValidObject(body)) {
                    val dispatch = JsonObjectWrapper(body)
                    // The app-id check is applied only when checkAppId is true. dispatchToken
                    // leaves it false.
                    if (checkAppId && !matchesAppId(dispatch, appId)) {
                        return CloudResponse(
                            null,
                            CloudResponseBody(-4005, "Incorrect app id")
                        )
                    } else {
                        // These URLs are stored before the dispatch token is validated, so they
                        // are kept even when validation then fails.
                        CloudSettings.gpnUrl = dispatch.getString("gpn_url")
                        CloudSettings.connectUrl = dispatch.getString("connect_url")
                        CloudSettings.setStrongdnsUrl(dispatch.getString("strongdns_url"))
                        val dispatchToken = dispatch.getString("token")
                        val tokenInfo = TokenInfo.create(dispatchToken, TokenType.DISPATCH)
                        val validation = TokenValidator.validate(tokenInfo)
                        if (validation is Valid) {
                            fetchTokens(dispatchToken, appId, verifier, redirectUrl)
                        } else {
                            // The validator's reason name travels with the error, and both the
                            // status and the error code are -1000.
                            buildErrorResponse(
                                body,
                                "Invalid dispatch token",
                                -1000,
                                (validation as Invalid).reason.name
                            )
                        }
                    }
                } else {
                    response
                }
            }
            // A 409 from dispatch becomes a "Invalid token" error, while every other non-200
            // status is returned as received.
            409 -> buildErrorResponse(response.body)
            else -> response
        }
    }

    suspend fun dispatchToken(token: String, appId: String): CloudResponse {
        val request = JsonObjectWrapper()
        request.putString("token", token)
        return performDispatchTokenRequest(request, appId)
    }

    /**
     * Only 409 and 401 are treated this way; callers rewrite these statuses into a 409 error
     * response.
     */
    fun isInvalidTokenStatus(status: Int): Boolean {
        return arrayOf(409, 401).contains(status)
    }

    /**
     * Needs refreshToken and refreshEndpoint to have been stored by an earlier successful
     * exchange.
     */
    suspend fun refreshTokens(): CloudResponse {
        BDUtils.logDebugError("JWT_LOGIN_MANAGER", "Going to refresh access token..")
        val request: JsonObjectWrapper = JsonObjectWrapper()
        request.putString("code", CloudSettings.refreshToken)
        request.putString("grant", "refresh_token")
        val comm: SharedCloudComm = SharedCloudComm()
        val endpoint = CloudSettings.refreshEndpoint
        val response: CloudResponse = comm.requestToServer(endpoint, request)
            ?: return CloudResponse(null, CloudResponseBody(-107, "Response is null"))
        val status: Int = response.statusCode
        if (status != 200) {
            // Unlike fetchTokens, this keeps the server's own error message when it has one.
            return (if (isInvalidTokenStatus(status)) buildErrorResponse(response.body,
                response.error?.message) else response)
        }
        val body = response.body
        if (body == null || !isValidObject(body)) {
            return response
        }
        val tokens = JsonObjectWrapper(body)
        val validation = handleTokenRefreshResult(tokens)
        // Only a reason is passed here, so an invalid refresh result yields status 409 with error
        // code -1002, and the message is the reason name.
        return if (validation is Invalid) buildErrorResponse(
            body,
            reason = (validation as Invalid).reason.name
        ) else response
    }
}
