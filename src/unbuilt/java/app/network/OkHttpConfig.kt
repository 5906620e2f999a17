package app.network

import pp.d0_2
import pp.m0
import rj.j_2

public class OkHttpConfig : j_2() {
    public var client: d0_2? = null
    public var requestBuilder: m0.a_2? = null
    /**
     * Assigning a new block replaces applyDefaults entirely instead of adding to it.
     */
    public var configBlock: (d0_2.a_2) -> Unit = ::applyDefaults

    public var maxConnections: Int = 10

    private companion object {
        private fun applyDefaults(builder: d0_2.a_2) {
            builder.f(false)
            builder.g(false)

            builder.R(true)
        }
    }
}
