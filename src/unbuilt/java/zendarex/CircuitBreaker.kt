/*
 * Tracks call outcomes per service and decides whether a service may be called, moving each key
 * between CLOSED, OPEN and HALF_OPEN. isServiceAlive registers unknown keys with a default policy.
 * It also turns an OPEN circuit HALF_OPEN once its timeout has passed and lets a single probe
 * through. addErrorEvent and addSuccessEvent then record the outcome, which opens or closes the
 * circuit. A key must pass through isServiceAlive before its events count, because only
 * registration creates the state those methods look up. Every public method reads and writes the
 * shared policies and states maps under one mutex, and each transition dispatches a throttling
 * report event.
 */
package zendarex

import analytics.EventDispatcher
import analytics.EventPayload
import model.CircuitState
import model.ErrorReport
import model.ErrorReportBuilder
import model.ErrorResponse
import model.LoginStateHelper
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import logging.EventLogger

class CircuitBreaker {
    /**
     * Policy per service key, so limits can differ per method; a missing entry means the key has
     * not been registered yet.
     */
    private val policies = mutableMapOf<String, ServiceLocator>()
    /**
     * Live circuit state per service key, created as CLOSED at registration and then mutated in
     * place by the event methods.
     */
    private val states = mutableMapOf<String, ConnectLoginSettings>()
    /**
     * Guards both maps across coroutines. kotlinx Mutex is not reentrant, so the private helpers
     * called under the lock must never take it again.
     */
    private val mutex = Mutex()

    init {
        instance = this
    }

    companion object {
        private var instance: CircuitBreaker? = null

        /**
         * Checks if the CircuitBreaker has been initialized.
         * @return True if the CircuitBreaker instance exists, false otherwise.
         */
        val isInitialized: Boolean
            get() = instance != null

        /**
         * Gets the singleton instance of the CircuitBreaker.
         * Throws a RuntimeException if not initialized.
         * @return The CircuitBreaker instance.
         */
        fun getInstance(): CircuitBreaker {
            if (instance == null) {
                throw RuntimeException("CircuitBreaker was not initialized!")
            }
            // The null check just above makes the non-null assertion hold, though another thread
            // could still race a reassignment.
            return instance!!
        }
    }

    /**
     * Builds a service key based on the service ID and method.
     * If a method is provided, it appends it to the service ID with a '.' separator.
     * @param serviceId The ID of the service.
     * @param method The method associated with the service (optional).
     * @return The constructed service key.
     */
    private fun buildServiceKey(serviceId: String, method: String?): String =
        if (method.isNullOrEmpty()) serviceId else "$serviceId.$method"

    /**
     * Gets the service ID prefix by removing the suffix after the last '.'.
     * @param serviceId The full service ID.
     * @return The service ID prefix.
     */
    private fun getServicePrefix(serviceId: String): String = serviceId.substringBeforeLast('.')

    /**
     * Gets the service name by extracting the suffix after the last '.'.
     * @param serviceId The full service ID.
     * @return The service name.
     */
    private fun getServiceName(serviceId: String): String = serviceId.substringAfterLast('.')

    /**
     * Checks if the service has reached the error threshold.
     * @param serviceKey The service key.
     * @return True if the error threshold is reached, false otherwise.
     */
    private fun hasReachedErrorThreshold(serviceKey: String): Boolean {
        // failureTimes holds success timestamps here: addSuccessEvent appends to it and
        // addErrorEvent clears it, so this counts consecutive successes. closeCircuit uses that
        // count to decide whether to close.
        val failureCount = states[serviceKey]?.failureTimes?.size ?: 0
        return failureCount >= (policies[serviceKey]?.errorThreshold ?: 5)
    }

    /**
     * Checks if the service is in the half-open state.
     * @param serviceKey The service key.
     * @return True if the service is in half-open state, false otherwise.
     */
    private fun isHalfOpen(serviceKey: String): Boolean = states[serviceKey]?.state == CircuitState.HALF_OPEN

    /**
     * Checks if the timeout period has elapsed since the last failure.
     * @param serviceKey The service key.
     * @return True if the timeout has elapsed, false otherwise.
     */
    private fun hasTimeoutElapsed(serviceKey: String): Boolean {
        val currentTimeSeconds = Clock.System.now().epochSeconds
        // Stored times are in milliseconds while the clock is read in seconds, hence the division.
        // An unset time of 0 makes the elapsed time huge, so the timeout counts as passed.
        val lastFailureTimeSeconds = getLastFailureTime(serviceKey) / 1000
        val timeoutSeconds = policies[serviceKey]?.timeoutSeconds
            ?: 30
        // For example, at 1000 s with a last failure of 980000 ms and the default 30 s timeout,
        // 1000 - 980 = 20 is below 30, so the circuit stays OPEN.
        return currentTimeSeconds - lastFailureTimeSeconds >= timeoutSeconds
    }

    private fun getLastFailureTime(serviceKey: String): Long {
        return states[serviceKey]?.lastFailureTime ?: 0
    }

    /**
     * Gets the response details (status code and error message) for the service.
     * @param serviceKey The service key.
     * @return The pair containing the status code and error message.
     */
    private fun getErrorResponse(serviceKey: String): Pair<Int, String?> {
        // Only the most recent recorded error decides the response.
        val lastError = states[serviceKey]?.scanStates?.lastOrNull()
        val lastErrorCode = lastError?.code
        return when {
            (lastErrorCode == null) -> Pair(200, lastError?.message)
            else -> {
                // With a code, the message is wrapped as serialized ErrorResponse JSON; a null
                // message stays null.
                Pair(lastErrorCode, lastError?.message
                    ?.let { Json.encodeToString(ErrorResponse.serializer(), ErrorResponse(it)) })
            }
        }
    }

    /**
     * Determines if the circuit should be opened based on the error threshold.
     * @param serviceState The current state of the service.
     * @return True if the circuit should be opened, false otherwise.
     */
    private fun shouldOpen(serviceState: ConnectLoginSettings, serviceKey: String): Boolean {
        // A CLOSED circuit opens once the recorded errors reach openThreshold, which defaults to
        // 5. Note that the errors are counted in scanStates, not in failureTimes.
        val reachedThreshold =
            serviceState.state == CircuitState.CLOSED &&
                serviceState.scanStates.size >= (policies[serviceKey]?.openThreshold
                ?: 5)
        // In HALF_OPEN, any single error reopens the circuit.
        return reachedThreshold || serviceState.state == CircuitState.HALF_OPEN
    }

    /**
     * Registers a service with a specific circuit breaker policy.
     * @param serviceId The ID of the service.
     * @param method The method associated with the service.
     * @param config The configuration for the service (optional).
     */
    private fun registerService(
        serviceId: String,
        method: String?,
        config: ServiceLocator = ServiceLocator.Builder().build()
    ) {
        val serviceKey = buildServiceKey(serviceId, method)
        policies[serviceKey] = config
        // Re-registering a key would reset its state, but isServiceAlive only registers keys whose
        // policy is missing.
        states[serviceKey] = ConnectLoginSettings(CircuitState.CLOSED)
    }

    /**
     * Adds an error event for the service, triggering the circuit breaker logic.
     * @param serviceId The ID of the service.
     * @param method The method associated with the service.
     */
    suspend fun addErrorEvent(
        serviceId: String,
        method: String?,
        timestamp: Long,
        message: String?,
        errorCode: Int?,
        fallbackCode: Int?
    ) {
        val serviceKey = buildServiceKey(serviceId, method)
        mutex.withLock {
            // Events for unregistered keys are dropped silently.
            val serviceState = states[serviceKey] ?: return
            // Any error breaks the success streak that closeCircuit counts.
            serviceState.failureTimes.clear()
            serviceState.scanStates.add(ScanStateStore(timestamp, message, errorCode, fallbackCode))
            if (shouldOpen(serviceState, serviceKey)) {
                val originalState = if (isHalfOpen(serviceKey)) {
                    "HALF_OPEN"
                } else {
                    "CLOSED"
                }
                EventLogger.e("CircuitBreaker", "Transition for service $serviceKey: $originalState -> OPEN")
                // When reopening from HALF_OPEN, only the newest error is kept, so the report
                // carries just the failed probe.
                if (isHalfOpen(serviceKey)) {
                    serviceState.scanStates.retainLastElement()
                }
                serviceState.state = CircuitState.OPEN
                // This timestamp starts the timeout that hasTimeoutElapsed measures, so callers
                // must pass it in milliseconds.
                serviceState.lastFailureTime = timestamp
                // Clearing the probe flag lets a later HALF_OPEN phase admit a new probe.
                serviceState.hasProbe = false
                val payload = mutableMapOf<String, Any?>()
                payload["service"] = serviceId
                payload["report_type"] = "throttling"
                payload["throttling"] = "enabled"
                // The report is built after the state update, so it reflects the errors kept
                // above.
                payload["errors"] = buildErrorReports(serviceKey)
                EventDispatcher.dispatch(EventPayload("m_cloud_guardian_report", payload))
            }
            states[serviceKey] = serviceState
        }
    }

    /**
     * Adds a success event for the service, potentially closing the circuit if the service has recovered.
     * @param serviceId The ID of the service.
     * @param method The method associated with the service.
     */
    suspend fun addSuccessEvent(
        serviceId: String,
        method: String?,
        timestamp: Long
    ) {
        val serviceKey = buildServiceKey(serviceId, method)
        mutex.withLock {
            // Successes on a CLOSED circuit are ignored, and so are successes on keys with no
            // state, since the comparison with null is false.
            if (states[serviceKey]?.state == CircuitState.CLOSED) return
            states[serviceKey]?.failureTimes?.add(timestamp)
            states[serviceKey]?.hasProbe = false
            // A success also clears the probe, so in HALF_OPEN the next isServiceAlive call admits
            // another probe until enough successes close the circuit.
            closeCircuit(serviceKey)
        }
    }

    /**
     * Checks if the service is alive and handles circuit breaker state transitions.
     * @param serviceId The ID of the service.
     * @param method The method associated with the service.
     * @return Whether the service is alive and, if not, the last error response.
     */
    suspend fun isServiceAlive(serviceId: String, method: String?): LoginStateHelper {
        val serviceKey = buildServiceKey(serviceId, method)
        mutex.withLock {
            // A disabled policy always reports the service alive and skips all state tracking.
            if (policies[serviceKey]?.enabled == false) return LoginStateHelper(true, null)
            if (!policies.containsKey(serviceKey)) registerService(serviceId, method)
            if (states[serviceKey]?.state == CircuitState.HALF_OPEN &&
                states[serviceKey]?.hasProbe == true
            ) {
                // A probe is already outstanding, so further callers are rejected until it reports
                // back.
                return LoginStateHelper(false, getErrorResponse(serviceKey))
            }
            if (states[serviceKey]?.state == CircuitState.OPEN && hasTimeoutElapsed(serviceKey)) {
                states[serviceKey]?.state = CircuitState.HALF_OPEN
                // The failure time is reset so that it only counts again after the next opening.
                states[serviceKey]?.lastFailureTime = 0
            }
            // The caller that gets through in HALF_OPEN becomes the single probe.
            if (states[serviceKey]?.state == CircuitState.HALF_OPEN) states[serviceKey]?.hasProbe = true
            // Both CLOSED and HALF_OPEN count as alive; only OPEN blocks.
            val isSafe = states[serviceKey]?.state != CircuitState.OPEN
            val reason = if (!isSafe) getErrorResponse(serviceKey) else null
            return LoginStateHelper(isSafe, reason)
        }
    }

    /**
     * Attempts to close the circuit if the service has recovered.
     * @param serviceKey The service key.
     */
    private fun closeCircuit(serviceKey: String) {
        // The circuit closes after errorThreshold consecutive successes, which defaults to 5.
        // Below that, the state is left unchanged.
        if (hasReachedErrorThreshold(serviceKey)) {
            EventLogger.e("CircuitBreaker", "Transition for service $serviceKey: HALF_OPEN -> CLOSED")
            states[serviceKey]?.state = CircuitState.CLOSED
            // Dropping the recorded errors means the next opening needs a full openThreshold of
            // new errors.
            states[serviceKey]?.scanStates?.clear()
            val disablePayload = mutableMapOf<String, Any?>()
            // This payload uses the part after the last '.', whereas the opening report uses the
            // raw serviceId.
            disablePayload["service"] = getServiceName(serviceKey)
            disablePayload["report_type"] = "throttling"
            disablePayload["throttling"] = "disabled"
            EventDispatcher.dispatch(EventPayload("m_cloud_guardian_report", disablePayload))
        }
    }

    /**
     * For example, [a, b, c] becomes [c]; an empty list is left as it is.
     */
    private fun <T> ArrayList<T>.retainLastElement() {
        if (isEmpty()) return
        val lastElement = this[size - 1]
        clear()
        add(lastElement)
    }

    private fun buildErrorReports(serviceKey: String): List<Map<String, String>> {
        val scanStates = states[serviceKey]?.scanStates ?: return emptyList()
        // The list is copied before mapping, and each entry becomes one report carrying the key's
        // prefix, a key and a message.
        return scanStates.toList().map { err ->
            ErrorReportBuilder.build(
                ErrorReport(
                    getServicePrefix(serviceKey),
                    errorKey(err.code),
                    getErrorMessage(err.code, err.message, err.fallbackCode)
                )
            )
        }
    }

    private fun errorKey(errorCode: Int?): String {
        // A present code maps to "error", and an absent one maps to "error.code".
        return if (errorCode != null) "error" else "error.code"
    }

    private fun getErrorMessage(errorCode: Int?, message: String?, fallbackCode: Int?): String {
        // With a code, the message text is used; without one, the fallback code is turned into
        // text, for example 503 gives "503". Either value falls back to "Unknown error" when it is
        // missing.
        return if (errorCode != null) {
            orDefault(message, "Unknown error")
        } else {
            orDefault(fallbackCode, "Unknown error").toString()
        }
    }

    private fun <T> orDefault(value: T?, default: T): T {
        return value ?: default
    }
}
