/*
 * Immutable per-key settings for CircuitBreaker, obtainable only through Builder because the
 * constructor is private.
 */
package com.bd.android.shared.zendarex

class CircuitBreakerConfig private constructor(
    val failureThreshold: Int,
    val successThreshold: Int,
    val periodOpenToHalfOpen: Int,
    val enabled : Boolean
) {

    /**
     * Defaults are: open after 5 failures, close after 5 successes, wait 30 seconds before
     * HALF_OPEN, and enabled. periodOpenToHalfOpen is read as seconds.
     */
    data class Builder(
        private var failureThreshold: Int = 5,
        private var successThreshold: Int = 5,
        private var periodOpenToHalfOpen: Int = 30,
        private var enabled : Boolean = true
    ) {

        fun failureThreshold(failureThreshold: Int) = apply {
            this.failureThreshold = failureThreshold
        }

        fun successThreshold(successThreshold: Int) = apply {
            this.successThreshold = successThreshold
        }

        fun periodOpenToHalfOpen(periodOpenToHalfOpen: Int) = apply {
            this.periodOpenToHalfOpen = periodOpenToHalfOpen
        }

        /**
         * When false, CircuitBreaker.isServiceAlive always reports the key alive and skips its
         * state checks.
         */
        fun setEnabled(enabled: Boolean) = apply {
            this.enabled = enabled
        }

        fun build() = CircuitBreakerConfig(
            failureThreshold = failureThreshold,
            successThreshold = successThreshold, periodOpenToHalfOpen = periodOpenToHalfOpen,
            enabled = enabled
        )
    }
}
