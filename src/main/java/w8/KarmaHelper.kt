package w8

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the telemetry layer's preference file, opened once by EventManager.init.
 */
object KarmaHelper {
    var prefs: SharedPreferences? = null
        private set

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("karma_helper", Context.MODE_PRIVATE)
    }
}
