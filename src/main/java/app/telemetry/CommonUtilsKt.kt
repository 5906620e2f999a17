/*
 * Derives telemetry values from device, subscription and stored metadata state, each falling back
 * to a fixed default ("Android", "invalid" or an empty map) rather than failing.
 */
package app.telemetry

import android.content.Context
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import app.login.DeviceIdentity
import org.json.JSONObject

/**
 * "Android Go" needs the package to be both installed and a system app.
 */
fun getAndroidEdition(context: Context, packageName: String): String {
    if (!SharedUtils.isAppInstalled(context, packageName)) {
        return "Android"
    } else {
        return if (SharedUtils.isSystemApp(context, packageName)) "Android Go" else "Android"
    }
}

fun getSubscriptionStatus(subscriptionManager: com.bd.android.connect.subscriptions.SubscriptionManager, appId: String?): String {
    return subscriptionManager.getPlanName(appId) ?: "invalid"
}

/**
 * Zero or fewer days prefixes the type, e.g. ("premium", 0) gives "invalid_premium"; a null type
 * is always "invalid".
 */
fun getSubscriptionType(subscriptionType: String?, daysLeft: Int): String {
    return if (daysLeft > 0) {
        subscriptionType ?: "invalid"
    } else {
        subscriptionType?.let { "invalid_$it" } ?: "invalid"
    }
}

fun getTelemetryMetadata(): Map<String, Any?> {
    val metadataString = DeviceIdentity.getTelemetryMetadataJson()
    if (metadataString == null) return emptyMap()

    try {
        val metadataJSON = JSONObject(metadataString)
        // Keys get a "tm_" prefix, so {"a":1} becomes {"tm_a":1}.
        return metadataJSON.keys().asSequence().map { "tm_$it" to metadataJSON[it] }.toMap()
    } catch (e: Exception) {
        BDUtils.logDebugError("CommonFields", "Failed to parse telemetry metadata. Error: ${e.message}")
        return emptyMap()
    }
}
