package app.json

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder

/**
 * Copies every entry of existingObj whose value is non-null into this builder under the same key.
 */
fun JsonObjectBuilder.copyAllInto(existingObj: JsonObject) {
    existingObj.keys.forEach { key ->
        val jsonObj = existingObj.get(key)
        if (jsonObj != null) {
            put(key, jsonObj)
        }
    }
}

/**
 * Extension function to check if `String` is a valid `JsonObject`.
 *
 * @return Whether `String` can be parsed by `JsonSettings`.
 */
fun String.isValidJson(): Boolean {
    // Parses the whole string and discards the result; any exception means false.
    try {
        JsonSettings(this)
        return true
    } catch (e: Exception) {
        return false
    }
}
