package app.login

import android.content.Context
import android.content.SharedPreferences

/**
 * The login state of this device: the Connect user token it signed in with, the device and sensor
 * ids the server gave it, and its client id (ccid), kept in preferences until clear(). Readable
 * before ConnectLoginManager.initialize, as logged out.
 */
object DeviceIdentity {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("connect_session", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun isInitialized(): Boolean = prefs != null

    @JvmStatic
    fun getUserToken(): String? = prefs?.getString("user_token", null)

    @JvmStatic
    fun isLoggedIn(): Boolean = getUserToken() != null

    @JvmStatic
    fun getDeviceId(): String? = prefs?.getString("device_id", null)

    @JvmStatic
    fun getSensorId(): String? = prefs?.getString("sensor_id", null)

    @JvmStatic
    fun isSensorRegistered(): Boolean = getSensorId() != null

    @JvmStatic
    fun getCcid(): String? = prefs?.getString("ccid", null)

    @JvmStatic
    fun getUserMail(): String = settings()?.email ?: ""

    @JvmStatic
    fun getTelemetryMetadataJson(): String? = settings()?.telemetryMetadata

    @JvmStatic
    fun getProviderId(): String? = settings()?.providerId

    @JvmStatic
    fun isProviderManaged(): Boolean = getProviderId() != null

    @JvmStatic
    fun getOrganizationName(): String? = settings()?.organizationName

    /** Keeps the session a sign-in gave this device. */
    @JvmStatic
    fun save(userToken: String, deviceId: String?) {
        prefs?.edit()?.putString("user_token", userToken)?.putString("device_id", deviceId)?.commit()
    }

    @JvmStatic
    fun clear() {
        prefs?.edit()?.clear()?.apply()
    }

    private fun settings(): ConnectLoginSettings? =
        if (ConnectLoginSettings.isInitialized()) ConnectLoginSettings.getInstance() else null
}
