package zendarex

import model.ServiceState

/**
 * openStateTimestamp is in epoch ms and is 0 when the circuit is not OPEN. hasOngoingRequests is
 * true while a half-open probe is outstanding.
 */
internal data class ServiceData(
    var serviceState: ServiceState,
    var openStateTimestamp: Long = 0,
    val failedRequests: ArrayList<FailedRequestInfo> = ArrayList(),
    val succeededRequests: ArrayList<Long> = ArrayList(),
    var hasOngoingRequests: Boolean = false
)
