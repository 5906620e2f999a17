/*
 * Wraps an immutable JSON object. Typed getters turn any mismatch into their default, and getValue
 * guesses a type from the element's text. Each put builds a new object from the old entries plus
 * the one key. Nested values travel as JSON text and are parsed again, so two JsonSettings never
 * share changeable state.
 */
package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

public class JsonSettings {

    private var jsonObject: JsonObject = JsonObject(emptyMap())

    public constructor()

    /**
     * Throws if source is not well-formed JSON or its top level is not an object; isValidJson and
     * getValue rely on that exception.
     */
    public constructor(source: String) {

        json.serializersModule
        val jsonObject = json.decodeFromString(JsonObject.serializer(), source)

        this.jsonObject = jsonObject
    }

    /**
     * Tries, in order: object, then array, then the primitive text as Int, Long and Boolean, else
     * the text itself; a missing key gives null. Quotes are not told apart, so both 42 and "42"
     * give Int 42, 3000000000 gives a Long and 1.5 stays the String "1.5".
     */
    public fun getValue(key: String): Any? {
        val jsonObj = jsonObject.get(key)
        if (jsonObj != null) {
            try {
                return JsonSettings(jsonObj.toString())
            } catch (e: Exception) {
                var primitive: Any?
                try {
                    primitive = JsonArrayWrapper(jsonObj.toString())
                } catch (e: Exception) {
                    val stringVal = jsonObj.jsonPrimitive.content
                    primitive = stringVal

                    try {
                        primitive = Integer.parseInt(stringVal)
                    } catch (e: Exception) {
                        try {
                            primitive = java.lang.Long.parseLong(stringVal)
                        } catch (e: Exception) {

                            if (primitive == "true" || primitive == "false") {
                                primitive = java.lang.Boolean.parseBoolean(stringVal)
                            }
                        }
                    }
                }

                return primitive
            }
        } else {
            return null
        }
    }

    public fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return runCatching {
            jsonObject.get(key)?.let<JsonElement, Boolean?> { it.jsonPrimitive.booleanOrNull }
        }.getOrNull() ?: defaultValue
    }

    /**
     * A missing key, an object or array, or text outside Int range such as 3000000000 all give
     * defaultValue, because runCatching turns the thrown exception into null.
     */
    public fun getInt(key: String, defaultValue: Int = 0): Int {
        return runCatching {
            jsonObject.get(key)?.let<JsonElement, Int?> { it.jsonPrimitive.intOrNull }
        }.getOrNull() ?: defaultValue
    }

    public fun getLong(key: String, defaultValue: Long = 0L): Long {
        return runCatching {
            jsonObject.get(key)?.let<JsonElement, Long?> { it.jsonPrimitive.longOrNull }
        }.getOrNull() ?: defaultValue
    }

    public fun getString(key: String, default: String = ""): String {
        return runCatching {
            jsonObject.get(key)?.let<JsonElement, String?> { it.jsonPrimitive.content }
        }.getOrNull() ?: default
    }

    /**
     * Copies the nested object through its JSON text; returns null when the key is missing or
     * holds anything but an object.
     */
    public fun getSettings(key: String): JsonSettings? {
        return runCatching {
            jsonObject.get(key)?.let<JsonElement, JsonSettings?> {
                it.jsonObject.let { JsonSettings(it.toString()) }
            }
        }.getOrNull()
    }

    public fun getJsonArray(key: String): JsonArray? {
        return runCatching { jsonObject.get(key)?.let<JsonElement, JsonArray?> { it.jsonArray } }.getOrNull()
    }

    /**
     * Rebuilds the whole object: old entries are copied first, then the new key overwrites any
     * entry with the same name.
     */
    public fun putInt(key: String, value: Int) {

        jsonObject = buildJsonObject {
            copyAllInto(jsonObject)

            put(key, JsonPrimitive(value))
        }
    }

    public fun putString(key: String, value: String) {

        jsonObject = buildJsonObject {
            copyAllInto(jsonObject)

            put(key, JsonPrimitive(value))
        }
    }

    public fun putSettings(key: String, value: JsonSettings) {

        // Stores value's current object; because puts on value replace that object rather than
        // change it, later puts on value do not show up here.
        val objectVal = value.jsonObject

        jsonObject = buildJsonObject {
            copyAllInto(jsonObject)

            put(key, objectVal)
        }
    }

    override fun toString(): String {
        return jsonObject.toString()
    }

    companion object {
        public val json: Json = Json { configureJson(this) }

        private fun configureJson(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
        }
    }
}
