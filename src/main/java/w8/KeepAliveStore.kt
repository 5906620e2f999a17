package w8

import org.json.JSONObject

/**
 * What the daily keep-alive event remembers: when it was last sent and the extra properties it
 * carries. Reads before EventManager.init give 0 and null.
 */
object KeepAliveStore {
    private const val LAST_KEEP_ALIVE_TIME = "last_keep_alive_time"
    private const val EXTRA_PROPERTIES = "keep_alive_extra_properties"

    var lastKeepAliveTime: Long
        get() = KarmaHelper.prefs?.getLong(LAST_KEEP_ALIVE_TIME, 0L) ?: 0L
        set(value) {
            KarmaHelper.prefs?.edit()?.putLong(LAST_KEEP_ALIVE_TIME, value)?.apply()
        }

    fun getExtraProperties(): Map<String, String>? {
        val json = KarmaHelper.prefs?.getString(EXTRA_PROPERTIES, null) ?: return null
        val obj = JSONObject(json)
        return obj.keys().asSequence().associateWith { obj.optString(it) }
    }
}
