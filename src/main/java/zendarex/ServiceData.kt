package zendarex

import com.bd.android.shared.zendarex.CircuitBreakerState

/**
 * openTimestamp is in epoch ms and is 0 when the circuit is not OPEN. isProbeInProgress is true
 * while a half-open probe is outstanding.
 */
internal data class ServiceData(
    var state: CircuitBreakerState,
    var openTimestamp: Long = 0,
    val errors: ArrayList<FailedRequestInfo> = ArrayList(),
    val successTimestamps: ArrayList<Long> = ArrayList(),
    var isProbeInProgress: Boolean = false
)
