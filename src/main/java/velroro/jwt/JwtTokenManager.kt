/*
 * Fetches and parses JSON Web Key sets and stores validated tokens in app settings. getKeys builds
 * a key-set URL from either the configured dispatch server or the token issuer, sends one request
 * through SharedCloudComm and hands the body to parseKeys. It returns an empty list when the URL
 * or the response fails. handleToken checks a token's validity and then saves it by type; only
 * access tokens also apply their payload settings.
 */
package velroro.jwt

import com.bd.android.shared.BDUtils
import velroro.SharedCloudComm
import app.json.JsonSettings
import app.settings.AppSettings
import app.settings.EnvironmentType

import kotlinx.serialization.json.Json

object JwtTokenManager {
    private const val TAG = "JwtTokenManager"

    /**
     * Build url to get jwks, depending on if we are using the standard protocol or the dispatch protocol
     */
    private fun buildJwksUrl(isDispatch: Boolean, iss: String?): String? {
        // Dispatch uses the fixed beta host or the configured server URL; otherwise the issuer is
        // the base. An empty server URL is only logged here and then yields null below.
        val serverUrl = if (isDispatch) {
            if (AppSettings.serverEnvironment == EnvironmentType.BETA) {
                "https://beta-connect.example"
            } else {
                AppSettings.serverUrl.also { if (it.isEmpty()) BDUtils.logDebugError(TAG, "Server URL is empty") }
            }
        } else {
            iss
        }

        return if (serverUrl.isNullOrEmpty()) {
            null
        } else {
            val fullPath = StringBuilder(serverUrl)
            if (!fullPath.endsWith('/'))
                fullPath.append('/')
            if (isDispatch)
                fullPath.append("connect/dcr/.well-known/jwks.json")
            else
                fullPath.append("jwks.json")

            fullPath.toString()
        }
    }

    suspend fun getKeys(isDispatch: Boolean, iss: String?): List<JwtKey> {
        val url = buildJwksUrl(isDispatch, iss)
        if (url.isNullOrEmpty()) {
            BDUtils.logDebugError(TAG, "Invalid URL for getting keys")
            return emptyList()
        }

        val result = SharedCloudComm().sendRequest(url, emptyMap(), true, null)

        // A missing body or any error yields an empty list, so callers cannot tell a failure from
        // a key set with no keys.
        return if (result?.body == null || result.error != null) {
            BDUtils.logDebugError(TAG, "getKeys: Error getting keys: ${result?.error}")
            emptyList()
        } else {
            parseKeys(result.body!!)
        }
    }

    fun parseKeys(response: String): List<JwtKey> {
        // A missing "keys" array gives an empty list; each element is turned back into text and
        // decoded as a JwtKey, so one malformed entry throws out of the whole call.
        return JsonSettings(response).getJsonArray("keys").orEmpty().map {
            Json.decodeFromString(JwtKey.serializer(), it.toString())
        }
    }

    suspend fun handleToken(jwtToken: JwtToken): Boolean {
        // Invalid tokens are logged and return false without touching settings; valid tokens of
        // every type return true, and dispatch tokens are not stored.
        return if (jwtToken.isValid()) {
            when (jwtToken.tokenType) {
                JwtToken.TokenType.ACCESS -> {
                    AppSettings.setAccessToken(jwtToken.token)
                    jwtToken.applyPayloadSettings()
                    BDUtils.logDebugInfo(TAG, "Token type: ${jwtToken.tokenType} is valid. Update URLs and saved token")
                }

                JwtToken.TokenType.REFRESH -> {
                    AppSettings.setRefreshToken(jwtToken.token)
                    BDUtils.logDebugInfo(TAG, "Token type: ${jwtToken.tokenType} is valid. Saved token")
                }

                JwtToken.TokenType.DISPATCH -> {
                    BDUtils.logDebugInfo(TAG, "Token type: ${jwtToken.tokenType} is valid. Will use it!")
                }
            }
            true
        } else {
            BDUtils.logDebugError(TAG, "Token type: ${jwtToken.tokenType} is invalid!")
            false
        }
    }
}
