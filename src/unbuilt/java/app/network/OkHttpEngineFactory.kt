package app.network

import rj.b_2
import rj.k_2

public object OkHttpEngineFactory : k_2<OkHttpConfig> {
    override fun a(block: OkHttpConfig.() -> Unit): b_2 {
        val config = OkHttpConfig().apply(block)

        return OkHttpEngine(config)
    }

    /**
     * Only one instance of an object exists, so every OkHttpEngineFactory compares equal and
     * shares this fixed hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OkHttpEngineFactory) return false
        return true
    }

    override fun hashCode(): Int = -1133440277

    override fun toString(): String = "OkHttp"
}
