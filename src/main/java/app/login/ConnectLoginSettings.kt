/*
 * Keeps each Connect user field under its own key in the private connect_login_settings
 * preferences. The key is the property's Kotlin name, and the string() and flag() delegate
 * factories do the reading and writing. init builds the one instance from the application context.
 * getInstance throws until init has run, so callers that may run earlier, such as
 * applyPushContent, check isInitialized first. Every write goes through apply, so it is queued
 * rather than finished when the setter returns.
 */
package app.login

import android.content.Context
import android.content.SharedPreferences
import com.bd.android.shared.NotInitializedException
import com.google.gson.Gson
import model.Group
import org.json.JSONObject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The Connect user info fetched by ConnectLoginCloudComm.getUserInfo, kept in preferences. clear()
 * wipes it; the session itself (token, device) is DeviceIdentity's.
 */
class ConnectLoginSettings private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("connect_login_settings", Context.MODE_PRIVATE)

    /**
     * Each string() property is stored under its own Kotlin name. Renaming a property therefore
     * leaves the value already saved under the old key unread.
     */
    var fingerprint by string()
    var email by string()
    var username by string()
    var profileImageUrl by string()
    var profileType by string()
    var groupType by string()
    var extId2 by string()
    /**
     * Kept as an int, so before any write or after clear() it reads 0 rather than null.
     */
    var organizationLevel: Int
        get() = prefs.getInt("organizationLevel", 0)
        set(value) = prefs.edit().putInt("organizationLevel", value).apply()
    var organizationName by string()
    var organizationLogo by string()
    var providerId by string()
    var activeProfileId by string()
    var traits by string()
    var userStatus by string()
    var currentContextId by string()
    var accountGroups by string()
    /**
     * These three flag() opt-ins read true until a false is stored, so a fresh or cleared install
     * counts as opted in.
     */
    var receiveThreatsInsights by flag()
    var receiveNews by flag()
    var receiveOffers by flag()
    var commercialWebsite by string()
    var commercialPhone by string()
    var commercialEmail by string()
    var customerWebsite by string()
    /**
     * applyPushContent writes this as the JSON text of a push's telemetry_metadata object.
     */
    var telemetryMetadata by string()

    /** The account groups stored by getUserInfo; empty when there are none. */
    val groups: List<Group>
        get() = accountGroups?.let { Gson().fromJson(it, Array<Group>::class.java).toList() } ?: emptyList()

    /**
     * Removes every key at once, so afterwards the strings read null, the flags read true and
     * organizationLevel reads 0.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun string() = object : ReadWriteProperty<ConnectLoginSettings, String?> {
        override fun getValue(thisRef: ConnectLoginSettings, property: KProperty<*>): String? =
            prefs.getString(property.name, null)

        // Setting null passes a null value to putString, which SharedPreferences treats as
        // removing the key, so the getter returns null again.
        override fun setValue(thisRef: ConnectLoginSettings, property: KProperty<*>, value: String?) =
            prefs.edit().putString(property.name, value).apply()
    }

    private fun flag() = object : ReadWriteProperty<ConnectLoginSettings, Boolean> {
        override fun getValue(thisRef: ConnectLoginSettings, property: KProperty<*>): Boolean =
            prefs.getBoolean(property.name, true)

        override fun setValue(thisRef: ConnectLoginSettings, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(property.name, value).apply()
    }

    companion object {
        private var instance: ConnectLoginSettings? = null

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            if (instance == null) {
                // Only the first call creates the instance; later calls are ignored, even with
                // another context.
                instance = ConnectLoginSettings(context.applicationContext)
            }
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): ConnectLoginSettings =
            instance ?: throw NotInitializedException("ConnectLoginSettings not initialized")

        /** Keeps the telemetry metadata a Connect push carries in its app_fields. */
        @JvmStatic
        fun applyPushContent(message: JSONObject) {
            // If app_fields or its telemetry_metadata is missing or not a JSON object, this
            // returns without a change, and the earlier value stays.
            val metadata = message.optJSONObject("app_fields")?.optJSONObject("telemetry_metadata") ?: return
            // Before init, the metadata is dropped instead of thrown on.
            if (isInitialized()) {
                getInstance().telemetryMetadata = metadata.toString()
            }
        }
    }
}
