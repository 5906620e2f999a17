/*
 * Exposes app settings as typed properties and setters over two SharedPreferenceStore handles,
 * with a fallback default when a key is absent. Tokens go through secureStore and everything else
 * goes through store, but both come from getOrCreate, so they are one shared instance. Reads
 * return defaults and writes are dropped until that instance's init has been given a Context.
 * Lists are stored as JSON strings, and the client id is created on its first read.
 */
package app.settings

import app.json.JsonSettings
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object AppSettings {
    private val store = SharedPreferenceStore.getOrCreate()
    private val secureStore = SharedPreferenceStore.getOrCreate()

    val isDebugMode: Boolean
        get() = store.getBoolean("debug_mode", false)
    val isStatusEnabled: Boolean
        get() = store.getBoolean("jwt.enable_status", false)
    val accessToken: String
        get() = secureStore.getString("jwt.access_token") ?: ""
    val refreshToken: String
        get() = secureStore.getString("jwt.refresh_token") ?: ""
    val refreshEndpoint: String
        get() = store.getString("jwt.refresh_endpoint") ?: "/connect/auth/v1/tokens"
    /**
     * valueOf throws IllegalArgumentException if the stored name matches no EnvironmentType
     * constant, while a missing key gives NONE.
     */
    val serverEnvironment: EnvironmentType
        get() =
            EnvironmentType.valueOf(
                store.getString("server_environment") ?:
                        "NONE",
            )
    val serverUrl: String
        get() = store.getString("server_url") ?: ""
    val connectUrl: String
        get() = store.getString("jwt.connect_url") ?: ""
    val gpnUrl: String
        get() = store.getString("jwt.gpn_url") ?: ""
    /**
     * Decodes the JSON array written by setDispatchList; for example, ["a","b"] gives [a, b], and
     * a missing key decodes "[]" to an empty list.
     */
    val dispatchList: List<String>
        get() {
            val json = JsonSettings.json
            val jsonString = store.getString("dispatch_list") ?: "[]"
            return json.decodeFromString<List<String>>(jsonString)
        }
    val dispatchLastRefreshTime: Long
        get() = store.getLong("dispatch_last_refresh_time", 0)
    val dispatchBenchmarkInterval: Int
        get() = store.getInt("dispatch_benchmark_interval", 3600)

    fun setRefreshEndpoint(endpoint: String) {
        store.putString("jwt.refresh_endpoint", endpoint)
    }

    /**
     * True only when a non-empty access token is stored, since a missing token reads as empty.
     */
    val hasAccessToken: Boolean
        get() = accessToken.isNotEmpty()

    fun setAccessToken(token: String) {
        secureStore.putString("jwt.access_token", token)
    }

    fun clearAccessToken() {
        secureStore.remove("jwt.access_token")
    }

    fun removeAccessToken() {
        secureStore.remove("jwt.access_token")
    }

    fun setRefreshToken(token: String) {
        secureStore.putString("jwt.refresh_token", token)
    }

    fun clearRefreshToken() {
        secureStore.remove("jwt.refresh_token")
    }

    fun removeRefreshToken() {
        secureStore.remove("jwt.refresh_token")
    }

    /**
     * Writes the enum name and the URL under two separate keys, which serverEnvironment and
     * serverUrl read back.
     */
    fun saveServerEnvironment(serverEnvironment: ServerEnvironment) {
        store.putString("server_environment", serverEnvironment.environment.name)
        store.putString("server_url", serverEnvironment.url)
    }

    fun setTokenExpiresIn(expiresIn: Long) {
        store.putLong("jwt.expires_in", expiresIn)
    }

    fun setStatusEnabled(isEnabled: Boolean) {
        store.putBoolean("jwt.enable_status", isEnabled)
    }

    fun setConnectUrl(url: String) {
        store.putString("jwt.connect_url", url)
    }

    fun setStrongdnsUrl(url: String) {
        store.putString("jwt.strongdns_url", url)
    }

    fun setGpnUrl(url: String) {
        store.putString("jwt.gpn_url", url)
    }

    /**
     * Encodes with the default Json instance, while dispatchList decodes with JsonSettings.json.
     */
    fun setDispatchList(list: List<String>) {
        val json = Json
        store.putString("dispatch_list", json.encodeToString<List<String>>(list))
    }

    fun setDispatchLastRefreshTime(timestamp: Long) {
        store.putLong("dispatch_last_refresh_time", timestamp)
    }

    fun setDispatchBenchmarkInterval(interval: Int) {
        store.putInt("dispatch_benchmark_interval", interval)
    }

    // Generates and stores a client id on first access.
    @OptIn(ExperimentalUuidApi::class)
    val clientUuid: String
        get() {
            val stored = store.getString("client_uuid")
            // A null and an empty value both count as missing, so a random UUID is written once
            // and reused on later reads.
            if ((stored ?: "").isEmpty()) {
                store.putString("client_uuid", Uuid.random().toString())
            }
            // Reads back from the store rather than returning the generated value, so before init
            // the write is dropped and this returns empty.
            return store.getString("client_uuid") ?: ""
        }
}
