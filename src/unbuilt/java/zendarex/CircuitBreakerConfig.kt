/*
 * Holds fixed circuit breaker settings that can only be made through Builder, which defaults to
 * five failures, five successes, thirty for periodOpenToHalfOpen, and enabled.
 */
package zendarex

class CircuitBreakerConfig private constructor(
    val failureThreshold: Int,
    val successThreshold: Int,
    val periodOpenToHalfOpen: Int,
    val enabled: Boolean
) {
    data class Builder(
        private var failureThreshold: Int = 5,
        private var successThreshold: Int = 5,
        private var periodOpenToHalfOpen: Int = 30,
        private var enabled: Boolean = true,
    ) {
        /**
         * Passes the Builder's values to the private constructor unchecked.
         */
        fun build() = CircuitBreakerConfig(
            failureThreshold,
            successThreshold,
            periodOpenToHalfOpen,
            enabled
        )
    }
}
