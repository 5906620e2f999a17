/*
 * Per-key circuit breaker that blocks calls to a failing backend and reports throttling changes as
 * analytics events. Callers ask isServiceAlive before a request, then report the outcome with
 * addErrorEvent or addSuccessEvent. A key goes from CLOSED to OPEN after failureThreshold errors,
 * and from OPEN to HALF_OPEN once periodOpenToHalfOpen seconds pass. In HALF_OPEN it lets one
 * probe through at a time, closes after successThreshold successes and reopens on any failure.
 * init must run before getInstance, and the public methods synchronize on the instance because
 * they mutate shared service records.
 */
package com.bd.android.shared.zendarex

import com.bd.android.shared.BDUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import zendarex.FailedRequestInfo as ErrorEvent
import zendarex.ServiceData as CircuitBreakerServiceData
import analytics.EventDispatcher
import analytics.EventPayload as ReportEvent

class CircuitBreaker {

    companion object {

        /**
         * Every init call replaces this, dropping all registered keys and their state.
         */
        private var sInstance: CircuitBreaker? = null

        @JvmStatic
        fun getInstance(): CircuitBreaker {
            return sInstance
                ?: throw RuntimeException("CircuitBreaker was not initialized!")
        }

        @JvmStatic
        fun init() {
            sInstance = CircuitBreaker()
        }

        const val GENERIC_ERROR = "Unknown error"

    }

    /**
     * Entries appear only through addConfigFor, which isServiceAlive also calls for unknown keys.
     */
    private val serviceRegistry = ConcurrentHashMap<String, CircuitBreakerServiceData>()
    private val configRegistry = ConcurrentHashMap<String, CircuitBreakerConfig>()

    /**
     * Closes the key and clears its errors once enough successes are stored, then reports
     * throttling as disabled.
     */
    private fun checkStateForService(serviceKey: String) {
        if (areEnoughSucceededRequests(serviceKey)) {
            BDUtils.logDebugInfo(
                "CircuitBreaker",
                "Transition for service $serviceKey: ${CircuitBreakerState.HALF_OPEN.name} -> ${CircuitBreakerState.CLOSED.name}"
            )

            serviceRegistry[serviceKey]?.state = CircuitBreakerState.CLOSED
            serviceRegistry[serviceKey]?.errors?.clear()

            val report = mapOf(
                "service" to getOnlyService(serviceKey),
                "report_type" to "throttling",
                "throttling" to "disabled"
            )

            EventDispatcher.dispatch(
                ReportEvent("m_cloud_guardian_report", report)
            )
        }
    }

    /**
     * Splits at the last dot, so "a.b.scan" gives method "scan" and service "a.b". A key with no
     * dot returns the whole key from both.
     */
    private fun getOnlyMethod(serviceKey: String) = serviceKey.substringAfterLast(".")
    private fun getOnlyService(serviceKey: String) = serviceKey.substringBeforeLast(".")

    private fun shouldOpenService(
        serviceFailures: CircuitBreakerServiceData,
        serviceKey: String
    ): Boolean {
        // Successes in CLOSED are not stored, so errors accumulate until the next close; the key
        // opens when they reach the threshold (default 5). Any failure in HALF_OPEN reopens it at
        // once.
        return (serviceFailures.state == CircuitBreakerState.CLOSED &&
                serviceFailures.errors.size >= (configRegistry[serviceKey]?.failureThreshold ?: 5)) || (isInHalfOpen(
            serviceFailures
        ))
    }

    private fun isInHalfOpen(serviceFailures: CircuitBreakerServiceData): Boolean =
        serviceFailures.state == CircuitBreakerState.HALF_OPEN

    private fun areEnoughSucceededRequests(serviceKey: String): Boolean {
        val successTsForService = serviceRegistry[serviceKey]?.successTimestamps?.size ?: 0
        val thresholdSuccessRequests = configRegistry[serviceKey]?.successThreshold ?: 5
        return successTsForService >= thresholdSuccessRequests
    }

    private fun getOpenStateTimeStampFor(serviceKey: String): Long =
        serviceRegistry[serviceKey]?.openTimestamp ?: 0L

    /**
     * Elapsed time is truncated to whole seconds, so with the default 30 a key opened 29 999 ms
     * ago stays OPEN. The open timestamp comes from the caller, so it must be epoch milliseconds
     * on the same clock as DateTime.now().
     */
    private fun isTimeToHalfOpenFor(serviceKey: String): Boolean {
        return (TimeUnit.MILLISECONDS.toSeconds(
            DateTime.now().millis - getOpenStateTimeStampFor(serviceKey)
        ) >= (configRegistry[serviceKey]?.periodOpenToHalfOpen ?: 30))
    }

    @Synchronized
    fun addErrorEvent(
        service: String,
        method: String,
        timestamp: Long,
        error: String? = null,
        errorCode: Int? = null,
        httpErrorCode: Int? = null
    ) {
        val tmpKey = getServiceKey(service, method)

        // Errors for unregistered keys are dropped.
        serviceRegistry[tmpKey]?.let {
            // Clearing successes means HALF_OPEN needs successThreshold successes with no failure
            // between them.
            it.successTimestamps.clear()
            it.errors.add(ErrorEvent(timestamp, error, errorCode, httpErrorCode))
            if (shouldOpenService(it, tmpKey)) {
                BDUtils.logDebugInfo(
                    "CircuitBreaker",
                    "Transition for service $tmpKey: ${if (isInHalfOpen(it)) CircuitBreakerState.HALF_OPEN.name else CircuitBreakerState.CLOSED.name} -> ${CircuitBreakerState.OPEN.name}"
                )

                if (isInHalfOpen(it)) {
                     // Keeps only the failing probe's error, so the report and later blocked
                     // responses describe that failure.
                     it.errors.clearAllExceptLast()
                }

                it.state = CircuitBreakerState.OPEN
                it.openTimestamp = timestamp
                // Clears the probe flag so that, after the next open period, isServiceAlive can
                // hand out a new probe.
                it.isProbeInProgress = false

                val map = mutableMapOf<String, Any>(
                    "service" to service,
                    "report_type" to "throttling",
                    "throttling" to "enabled"
                )

                map["errors"] = createErrorListFor(tmpKey)
                EventDispatcher.dispatch(ReportEvent("m_cloud_guardian_report", map))
            }
            serviceRegistry[tmpKey] = it
        }
    }


    /**
     * An empty list is left as is; [e1, e2, e3] becomes [e3].
     */
    private fun <T> MutableList<T>.clearAllExceptLast() {
        if (this.isEmpty()) return
        val last = this[this.size - 1]
        this.clear()
        this.add(last)
    }

    @Synchronized
    fun addSuccessEvent(service: String, method: String, timestamp: Long) {
        val tmpKey = getServiceKey(service, method)

        // Successes while CLOSED are discarded, so they never lower the error count.
        if (serviceRegistry[tmpKey]?.state == CircuitBreakerState.CLOSED) {
            return
        }

        serviceRegistry[tmpKey]?.successTimestamps?.add(timestamp)
        // Lets the next isServiceAlive in HALF_OPEN send another probe until the threshold is met.
        serviceRegistry[tmpKey]?.isProbeInProgress = false
        checkStateForService(tmpKey)
    }

    private fun getServiceKey(service: String, method: String?): String {
        if (method.isNullOrEmpty())
            return service

        return "$service.$method"
    }

    @Synchronized
    fun addConfigFor(
        service: String,
        method: String?,
        config: CircuitBreakerConfig = CircuitBreakerConfig.Builder().build()
    ) {
        val tmpKey = getServiceKey(service, method)

        configRegistry[tmpKey] = config
        // Re-adding a config resets the key to CLOSED and discards its errors and successes.
        serviceRegistry[tmpKey] = CircuitBreakerServiceData(CircuitBreakerState.CLOSED)
    }


    /**
     * Builds the status and body for a blocked call. If the last error has an HTTP code, that code
     * is paired with the message as ErrorDetail JSON. Otherwise it is 200 with the raw message, or
     * 200 and null when no error is stored.
     */
    private fun getLastResponseFor(serviceKey: String): Pair<Int?, String?> {
        val lastError = serviceRegistry[serviceKey]?.errors?.lastOrNull()

        if (lastError != null) {

            if (lastError.httpErrorCode != null) {
                return Pair(lastError.httpErrorCode, lastError.error?.let { Gson().toJson(ErrorDetail(it)) })
            }

            return Pair(200, lastError.error)
        }

        return Pair(200, null)
    }

    private fun <T> getDefaultValue(someValue: T?, defaultValue: T): T {
        return if (someValue == null) {
            defaultValue
        } else someValue
    }

    private fun getFieldValue(httpErrorCode: Int?): String {
        return when {
            httpErrorCode == null -> "error.code"
            else -> "error"
        }
    }

    /**
     * Without an HTTP code the field is "error.code" and errorCode 7 gives "7"; with one, the
     * field is "error" and the value is the message. A null value becomes GENERIC_ERROR.
     */
    private fun getValueValue(httpErrorCode: Int?, error: String?, errorCode: Int?): String {
        return when {
            httpErrorCode == null -> getDefaultValue(errorCode, GENERIC_ERROR).toString()
            else -> getDefaultValue(error, GENERIC_ERROR).toString()
        }
    }

    private fun createErrorListFor(serviceKey: String): List<JsonObject> {
        val service = serviceRegistry[serviceKey] ?: return emptyList();

        return kotlin.run {
            val errorList = mutableListOf<JsonObject>()

            val gson = Gson()

            val serviceClone = service.errors.toList()

            serviceClone.forEach {
                try {
                    errorList.add(
                        gson.toJsonTree(
                            ErrorReportPayload(
                                getOnlyMethod(serviceKey),
                                getFieldValue(it.httpErrorCode),
                                getValueValue(
                                    it.httpErrorCode,
                                    it.error,
                                    it.errorCode
                                )
                            )
                        ).asJsonObject
                    )
                } catch (e: IllegalStateException) {
                    // Errors that don't serialise to a JSON object are left out of the report
                }
            }

            errorList
        }
    }

    @Synchronized
    fun isServiceAlive(service: String, method: String?): IsServiceAliveResponse {
        val serviceKey = getServiceKey(service, method)

        // A disabled config lets every call through and leaves the key's state untouched.
        if (configRegistry[serviceKey]?.enabled == false) {
            return IsServiceAliveResponse(true, null)
        }

        if (!configRegistry.containsKey(serviceKey)) {
            addConfigFor(service, method)
        }

        // While a probe is out, every other caller is blocked with the last error response.
        if (serviceRegistry[serviceKey]?.state == CircuitBreakerState.HALF_OPEN) {
            if (serviceRegistry[serviceKey]?.isProbeInProgress == true) {
                return IsServiceAliveResponse(false, getLastResponseFor(serviceKey))
            }
        }

        // The OPEN to HALF_OPEN move happens only here, when someone asks; nothing runs on a
        // timer.
        if (serviceRegistry[serviceKey]?.state == CircuitBreakerState.OPEN && isTimeToHalfOpenFor(
                serviceKey
            )
        ) {
            BDUtils.logDebugInfo(
                "CircuitBreaker",
                "Transition for service $service: ${CircuitBreakerState.OPEN.name} -> ${CircuitBreakerState.HALF_OPEN.name}"
            )
            serviceRegistry[serviceKey]?.state = CircuitBreakerState.HALF_OPEN
            serviceRegistry[serviceKey]?.openTimestamp = 0
        }

        if (serviceRegistry[serviceKey]?.state == CircuitBreakerState.HALF_OPEN)
            // The caller that finds HALF_OPEN without a probe becomes the probe.
            serviceRegistry[serviceKey]?.isProbeInProgress = true
        // HALF_OPEN counts as alive; only OPEN blocks, and then the last error response is
        // attached.
        val isAlive = serviceRegistry[serviceKey]?.state != CircuitBreakerState.OPEN

        return IsServiceAliveResponse(isAlive, if (!isAlive) getLastResponseFor(serviceKey) else null)
    }
}
