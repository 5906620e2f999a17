package com.bd.android.shared.zendarex

import bi.l_2

/**
 * errors defaults to null when the event carries no error list.
 */
data class CircuitBreakerEvent(
	val throttling: Boolean,
	val service: String,
	val errors: List<l_2>? = null,
)
