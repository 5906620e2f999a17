package com.bd.android.shared.zendarex

/**
 * States of one service key's breaker.
 */
enum class CircuitBreakerState { CLOSED, OPEN, HALF_OPEN }

/**
 * Whether a call may go out; when it may not, the status and body of the last failure to answer
 * with instead.
 */
data class IsServiceAliveResponse(val isServiceAlive: Boolean, val lastResponse: Pair<Int?, String?>?)

/**
 * The body given back for a refused call whose last failure had an HTTP code: {"error": text}.
 */
data class ErrorDetail(val error: String)

/**
 * One entry of the errors list in the m_cloud_guardian_report event.
 */
data class ErrorReportPayload(val method: String, val field: String, val value: String)
