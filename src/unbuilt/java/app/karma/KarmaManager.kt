/*
 * Stores configuration in the companion object, so it can be read without an instance, while the
 * private constructor leaves the SingletonHolder factory as the only way to build one. applyConfig
 * copies the config's names, version, level, flag and token into companion properties. timeUnit is
 * not touched and stays MINUTES.
 */
package app.karma

import android.content.Context
import app.common.SingletonHolder
import java.util.concurrent.TimeUnit

class KarmaManager private constructor(private val context: Context) {

    /**
     * Each call overwrites the shared values, so the last config applied wins for every caller.
     */
    fun applyConfig(config: KarmaConfig) {
        Companion.setDefaultSensorName(config.defaultSensorName)
        Companion.setBdDisplayName(config.bdDisplayName)
        Companion.setKarmaVersion(config.karmaVersion)
        level = config.level
        enabled = config.enabled
        token = config.token
    }

    companion object :
        SingletonHolder<KarmaManager, Context>(
            { context ->
                KarmaManager(context)
            },
        ) {
        var token: String? = null
            private set

        var enabled: Boolean = false
            private set

        var level: Int = -1
            private set

        var timeUnit: TimeUnit = TimeUnit.MINUTES
            private set

        // Reading these before applyConfig or the matching setter has run throws
        // UninitializedPropertyAccessException.
        private lateinit var defaultSensorName: String
        private lateinit var bdDisplayName: String
        private lateinit var karmaVersion: String

        fun getDefaultSensorName(): String = defaultSensorName

        fun setDefaultSensorName(s: String) {
            defaultSensorName = s
        }

        fun getBdDisplayName(): String = bdDisplayName

        fun setBdDisplayName(s: String) {
            bdDisplayName = s
        }

        fun setKarmaVersion(s: String) {
            karmaVersion = s
        }
    }
}
