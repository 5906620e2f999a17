/*
 * Throttling state of one service, with optional error details.
 */
package com.bd.android.shared.zendarex

import com.google.gson.JsonObject

data class CircuitBreakerEvent(
	val throttling: Boolean,
	val service: String,
	val errors: List<JsonObject>? = null,
)
