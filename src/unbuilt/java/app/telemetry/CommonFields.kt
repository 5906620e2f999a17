/*
 * Holds one process-wide set of device and app fields that is attached to telemetry requests as a
 * flat map. getFields returns null until init or setInstance has stored an instance. Each
 * getFields call first refreshes the login and subscription fields, then serializes the instance
 * through Gson into a JSONObject, copies that into a mutable map and adds the "tm_" metadata
 * entries on top. Login and subscription values stay null until their managers are ready, and Gson
 * leaves null fields out of the map.
 */
package app.telemetry

import android.content.Context
import android.os.Build
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.login.ConnectLoginManager
import app.login.DeviceIdentity
import org.json.JSONObject
import java.util.Locale

data class CommonFields(
    @Expose
    @SerializedName("app_id")
    var appId: String? = null,

    @Expose
    @SerializedName("sensor_id")
    var sensorId: String? = null,

    @Expose
    @SerializedName("bundle_id")
    var bundleId: String? = null,

    @Expose
    @SerializedName("bd_display_name")
    var bdDisplayName: String? = null,

    @Expose
    @SerializedName("app_context")
    var appContext: String? = null,

    @Expose
    @SerializedName("install_source")
    var installSource: String? = null,

    @Expose
    @SerializedName("api_key")
    private val xApiKey: String = "YOUR_API_KEY",

    @Expose
    @SerializedName("bd_locale")
    private val bdLocale: String = BDUtils.getNonNullLocaleDevice(false),

    @Expose
    @SerializedName("os_version")
    private val osVersion: String = Build.VERSION.RELEASE,

    @Expose
    @SerializedName("os_type")
    private val osType: String? = null,

    @Expose
    @SerializedName("device_manufacturer")
    private val deviceManufacturer: String = Build.MANUFACTURER,

    @Expose
    @SerializedName("device_type")
    private val deviceType: String = Build.MODEL,

    @Expose
    @SerializedName("os_build")
    private val osBuild: String = Build.ID,

    @Expose
    @SerializedName("device_class")
    private val deviceClass: String,

    @Expose
    @SerializedName("hw_device_id")
    private val hwDeviceId: String,

    @Expose
    @SerializedName("anon_id")
    private val anonId: String,

    @Expose
    @SerializedName("cpu_model")
    private val cpuModel: String? = null,

    @Expose
    @SerializedName("machine_architecture")
    private val machineArchitecture: String? = null,

    @Expose
    @SerializedName("ram_size")
    private val ramSize: String? = null,

    @Expose
    @SerializedName("is_staging")
    private val isStaging: Boolean = verboseLogging
) {
    companion object {
        private var instance: CommonFields? = null
        private var verboseLogging: Boolean = BDUtils.isVerboseLoggingEnabled()

        /**
         * Returns the current common fields
         *
         * Before returning any common fields are refreshed
         */
        fun getFields(): Map<String, Any?>? {
            refreshFields()

            // The round trip through Gson JSON text gives a map keyed by the @SerializedName
            // names, e.g. "app_id" rather than appId; a null instance makes commonMap null.
            val commonFields = getInstance()?.toJsonObject()
            val commonMap = commonFields.toMap()
            // Metadata entries are put after the common fields, so a matching key would replace
            // the common value; with no instance nothing is added and null is returned.
            getTelemetryMetadata().forEach {
                commonMap?.put(it.key, it.value)
            }

            return commonMap
        }

        fun init(context: Context, sensorName: String, bdDisplayName: String, appContext: String) {
            val deviceClass = BDUtils.getDeviceType(context)
            // Uppercased with Locale.ENGLISH so the ID does not change with the device language.
            val hwDeviceId = BDUtils.getDeviceIDmd5(context, false).toUpperCase(Locale.ENGLISH)
            val anonId = BDUtils.getDeviceIDmd5(context, false).toUpperCase(Locale.ENGLISH)
            val installSource = BDUtils.getInstallSource(context, context.packageName)
            val osType = getAndroidEdition(context, "com.google.android.gm.lite")
            // Replaces any earlier instance; refreshFields then fills the login and subscription
            // fields if those managers are already up.
            setInstance(CommonFields(
                bdDisplayName = bdDisplayName,
                appContext = appContext,
                installSource = installSource,
                osType = osType,
                deviceClass = deviceClass,
                hwDeviceId = hwDeviceId,
                anonId = anonId
            ))
            refreshFields()
        }

        fun getInstance() = instance

        fun setInstance(commonFields: CommonFields?) {
            instance = commonFields
        }

        /**
         * verboseLogging is read as the isStaging default only when an instance is built, so this
         * affects instances created afterwards.
         */
        fun setVerboseLogging(verbose: Boolean) {
            verboseLogging = verbose
        }

        private fun CommonFields.toJsonObject(): JSONObject {
            val gson = Gson()
            return JSONObject(gson.toJson(this))
        }

        /**
         * Copies only top-level keys; nested objects stay JSONObject values and JSON nulls stay
         * JSONObject.NULL.
         */
        private fun JSONObject?.toMap(): MutableMap<String, Any?>? {
            if (this == null) {
                return null
            } else {
                val result = mutableMapOf<String, Any?>()
                val keys = this.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    result[key] = this.get(key)
                }
                return result
            }
        }

        private fun refreshFields() {
            // Commonfields are set only after query of SubscriptionManager and ConnectLoginmanager
            if (DeviceIdentity.isInitialized() && ConnectLoginManager.hasInstance()) {
                val clm = ConnectLoginManager.getInstance()
                instance?.appId = clm.pushUserId
                instance?.sensorId = DeviceIdentity.getSensorId()

                // bundleId is set only when SubscriptionManager is also initialized.
                if(SubscriptionManager.isInitialized()) {
                    val subscriptionManager =SubscriptionManager.getInstance()
                    instance?.bundleId = subscriptionManager.getLicenseKey(clm.pushUserId)
                }
            }
        }
    }
}
