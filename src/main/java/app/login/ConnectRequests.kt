package app.login

import org.json.JSONObject

/**
 * The connect_source every Connect request carries: which app asks, for which device and user.
 */
object ConnectRequests {
    /** Null while the device is not signed in. */
    @JvmStatic
    fun buildParams(appId: String): JSONObject? {
        val userToken = DeviceIdentity.getUserToken() ?: return null
        return JSONObject()
            .put("app_id", appId)
            .put("device_id", DeviceIdentity.getDeviceId())
            .put("user_token", userToken)
    }
}
