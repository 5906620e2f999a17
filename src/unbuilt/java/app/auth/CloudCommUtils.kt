package app.auth

import app.settings.AppSettings
import logging.AppLogger
import logging.LogHelper

object CloudCommUtils {
    private const val TAG = "CloudCommUtils"

    private var userAgent: String? = null

    fun getUserAgent(): String? = userAgent

    /**
     * Services where the URL is different in case of JWT enable.
     * By default, all JWT enabled services have the JWT URL.
     * This list is where we should put any service that we want to have a different URL.
     */
    private val connectServices = listOf("connect", "lid", "ncc", "katastif", "strongdns")

    private fun isConnectService(service: String): Boolean {
        // Substring match, so any service containing a keyword, such as "a/connect/b", counts.
        return connectServices.any { service.contains(it) }
    }

    /**
     * Services that keep the given URL even when JWT is enabled.
     */
    private val defaultUrlServices = listOf("dcr", "default_app_settings")

    private fun isDefaultUrlService(service: String): Boolean {
        return defaultUrlServices.any { service.contains(it) }
    }

    /**
     * Computes the full URL of a given backend service.
     *
     * @param service name of the service
     * @return URL of the service
     */
    fun createServiceUrl(
        baseUrl: String, service: String?, isJWTServiceURL: Boolean
    ): String {
        var newDefaultUrl = baseUrl
        if (service.isNullOrEmpty()) return newDefaultUrl
        var newService: String = service
        // if JWT is enabled evaluate the Domain URL
        newDefaultUrl = if (AppSettings.isStatusEnabled && !isJWTServiceURL && !isDefaultUrlService(newService)) {
            if (isConnectService(newService)) {
			AppLogger.info(
                    TAG, "createServiceURL: JWT is enabled and is connect service"
                )
                AppSettings.getConnectUrl()
            } else {
			AppLogger.info(
                    TAG, "createServiceURL: JWT is enabled and is connect service"
                )
                AppSettings.getGpnUrl()
            }
        } else {
            AppLogger.info(
                TAG,
                "createServiceURL: JWT is not enabled or is JWT service URL or is connect service default URL"
            )
            baseUrl
        }

        // Falls back to baseUrl when the configured URL is empty.
        if (newDefaultUrl.isEmpty()) newDefaultUrl = baseUrl
        // Make sure a single '/' joins the URL and the service.
        newService = if (newDefaultUrl.endsWith("/")) {
            if (service.startsWith("/")) {
                service.substring(1)
            } else {
                service
            }
        } else {
            if (!service.startsWith("/")) {
                "/$service"
            } else {
                service
            }
        }
        newDefaultUrl += newService
        // Strip the last "/"
        if (newDefaultUrl.endsWith("/")) {
            newDefaultUrl = newDefaultUrl.substring(0, newDefaultUrl.length - 1)
        }
        AppLogger.info(TAG, "createServiceURL: fullUrl: $newDefaultUrl")
        return newDefaultUrl
    }

    /*
     * > Remove user_token from payload, together with the comma before or after it
     * > Ex: {"user_token": "ccc","app_ver":"4.35.4-0"} => {"app_ver":"4.35.4-0"}
     *
     * > Remove whitespace after '{' and before '}' and collapse runs of whitespace into one space
     */
    fun stripUserToken(payload: String, activeOverride: Boolean = false): String {
        // The payload is returned unchanged unless status is enabled or activeOverride is set.
        if (!AppSettings.isStatusEnabled && !activeOverride) return payload

        val userToken = "\"user_token\"\\s*:\\s*\"[^\"]*\""
        // The first branch takes the token with a following comma. The second takes a leading
        // comma when the token is last. {"a":1, "user_token":"x"} becomes {"a":1}.
        val removeCommaOptional = Regex(pattern = "$userToken\\s*,?|,?\\s*$userToken")
        val strippedUserToken = removeCommaOptional.replace(payload, "")

        val removeSpacesLeft = Regex(pattern = "\\{\\s+")
        val removeSpacesRight = Regex(pattern = "\\s+\\}")
        val removeConsecutiveSpaces = Regex(pattern = "\\s{2,}")

        return strippedUserToken.replace(removeSpacesLeft, "{")
            .replace(removeSpacesRight, "}").replace(removeConsecutiveSpaces, " ")
    }

    /**
     * Services that are not JWT enabled.
     * Warning: isNotJwtService returns false if any of these keywords appears in the service passed,
     * so every string in the list below becomes a reserved keyword for JWT enabled services.
     */
    private val jwtExcludedServices =
        listOf("karma/input", "default_app_settings", "bucket-testing")

    fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    /**
     * A null service matches no keyword, so it returns true.
     */
    fun isNotJwtService(service: String?) =
        jwtExcludedServices.none { service != null && it in service }

    /**
     * Validates and normalizes the server URL.
     *
     * Prefixes "https://" when the URL doesn't start with "http" and removes trailing slash if present.
     *
     * @param urlServer The server URL to validate
     * @return Normalized URL
     */
    fun validateServerName(urlServer: String): String = when {
        urlServer.isEmpty() -> {
		// An empty input is replaced by the stored server URL, not prefixed.
		LogHelper.logAndReturn(
                AppSettings.getServerUrl(),
                TAG,
                "validateServerName Server URL is empty"
            )
        }

        else -> {
            var serverName = urlServer.takeIf { it.startsWith("http") } ?: "https://$urlServer"
            serverName.takeIf { it.endsWith("/") }?.dropLast(1) ?: serverName
        }
    }
}
