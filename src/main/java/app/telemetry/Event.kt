/*
 * Builds a telemetry event as a mutable map seeded with the caller's extra fields, then filled
 * with defaults only for keys the caller left out. Version, sensor, product version, fingerprint
 * and subscription values come from the shared managers when they are initialized, while event
 * name and time are written last so they always win over extra. The map keeps the values taken at
 * construction, so changing name or time afterwards does not update it.
 */
package app.telemetry

import app.karma.EventManager
import app.karma.KarmaManager
import app.login.ConnectLoginManager
import app.login.DeviceIdentity
import time.Clock
import com.bd.android.connect.subscriptions.SubscriptionManager

class Event(var name: String, var time: Long = Clock.currentTimeMillis(), extra: Map<String, Any?>? = null) :
    HashMap<String, Any?>(extra ?: mapOf()) {

    init {
        // Taken from extra when present, else "2.0"; because containsKey decides, an explicit null
        // in extra is kept as null.
        this[EVENT_VERSION_KEY] = if (extra != null && extra.containsKey(EVENT_VERSION_KEY)) extra.getValue(EVENT_VERSION_KEY) else DEFAULT_EVENT_VERSION // Add "event_version" key
        this[SENSOR_NAME_KEY] = if (extra != null && extra.containsKey(SENSOR_NAME_KEY)) extra.getValue(SENSOR_NAME_KEY) else KarmaManager.companion.defaultSensorName // Add "sensor_name" key
        addExtraFields(extra)
        // Written after addExtraFields so these two keys override any same-named entries from
        // extra.
        this[EVENT_NAME_KEY] = name // Add "event_name" key
        this[EVENT_TIME_KEY] = time // Add "event_time" key
    }

    private fun addExtraFields(map: Map<String, Any?>? = null) {
        if (map == null || !map.containsKey(BD_PRODUCT_VERSION_KEY)) this[BD_PRODUCT_VERSION_KEY] = EventManager.companion.productVersion // Add "bd_product_version" key
        if (map == null || !map.containsKey(SENSOR_NAME_KEY)) this[SENSOR_NAME_KEY] = KarmaManager.companion.defaultSensorName // Add "sensor_name" key

        // Fingerprint and subscription keys are added only once both identity and login state
        // exist; otherwise the event simply lacks them.
        if (DeviceIdentity.isInitialized() && ConnectLoginManager.isInitialized) {
            val clm = ConnectLoginManager.getInstance()
            if (map == null || !map.containsKey(FINGERPRINT_KEY)) this[FINGERPRINT_KEY] = clm.accessToken // Add "fingerprint" key
            if (SubscriptionManager.isInitialized()) {
                val subscriptionManager = SubscriptionManager.getInstance()
                if (map == null || !map.containsKey(SUBSCRIPTION_TYPE_KEY)) this[SUBSCRIPTION_TYPE_KEY] = getSubscriptionType(subscriptionManager.getSubscriptionDetails(clm.pushUserId), subscriptionManager.getRemainingDays(clm.pushUserId)) // Add "subscription_type" key
                if (map == null || !map.containsKey(SUBSCRIPTION_LEVEL_KEY)) {
                    // When the flag is false, subscription_level is left absent rather than
                    // defaulted.
                    if (subscriptionManager.getSubscriptionFlag(clm.pushUserId)) {
                        this[SUBSCRIPTION_LEVEL_KEY] = getSubscriptionStatus(subscriptionManager, clm.pushUserId) // Add "subscription_level" key
                    }
                }
            }
        }
    }

    companion object {
        const val EVENT_VERSION_KEY = "event_version"
        const val SENSOR_NAME_KEY = "sensor_name"
        const val BD_PRODUCT_VERSION_KEY = "bd_product_version"
        const val FINGERPRINT_KEY = "fingerprint"
        const val SUBSCRIPTION_TYPE_KEY = "subscription_type"
        const val SUBSCRIPTION_LEVEL_KEY = "subscription_level"
        const val EVENT_NAME_KEY = "event_name"
        const val EVENT_TIME_KEY = "event_time"

        const val DEFAULT_EVENT_VERSION = "2.0"
    }
}
