package pushevent

import org.json.JSONObject

/**
 * A Connect account push: the event name and the app_fields it came with.
 */
data class PushEvent(val name: String, val params: JSONObject)
