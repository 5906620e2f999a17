package pushevent

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

object PushEventParser {
    /**
     * Reads the app_fields JSON that PushBroadcaster put in the extras; null when it is missing,
     * not JSON or names no event.
     */
    @JvmStatic
    fun parse(extras: Bundle?): PushEvent? {
        val appFields = extras?.getString("app_fields") ?: return null
        return try {
            val params = JSONObject(appFields)
            val name = params.optString("event")
            if (name.isEmpty()) null else PushEvent(name, params)
        } catch (e: JSONException) {
            null
        }
    }
}
