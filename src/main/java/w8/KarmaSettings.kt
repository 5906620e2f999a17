package w8

import android.content.Context
import android.content.SharedPreferences
import app.settings.CloudSettings

/**
 * Whether telemetry is sent (kept across restarts, on until switched off) and which server it goes
 * to: the karma URL from KarmaConfig, or the cloud server when none is configured.
 */
object KarmaSettings {
    private const val ENABLED = "karma_enabled"
    private var prefs: SharedPreferences? = null
    private var enabled = true
    private var kURL: String? = null

    fun init(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences("karma_settings", Context.MODE_PRIVATE)
        prefs = preferences
        enabled = preferences.getBoolean(ENABLED, true)
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        prefs?.edit()?.putBoolean(ENABLED, enabled)?.apply()
    }

    fun setKURL(url: String?) {
        kURL = url
    }

    fun currentServer(): String = kURL ?: CloudSettings.instance.serverUrl
}
