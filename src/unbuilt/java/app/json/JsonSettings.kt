package app.json

import lp.b_2
import lp.c_2
import lp.d0_2
import lp.e0_2
import lp.e_2
import lp.i_2
import lp.j_2
import lp.v_2

public class JsonSettings {

    /**
     * Starts empty. Every put replaces this field with a newly built value instead of changing the
     * current one.
     */
    private var jsonObject: d0_2 = d0_2(emptyMap())

    public constructor()

    public constructor(source: String) {

        json.d()
        val jsonObject = json.a(d0_2.Companion.serializer(), source)

        this.jsonObject = jsonObject
    }

    /**
     * Tries nested settings first, then an array, then Int, Long and Boolean, and falls back to
     * the raw string. For example, "42" gives Int 42, "5000000000" is outside Int range and gives
     * a Long, and "abc" stays a String. A missing key returns null.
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
                    val stringVal = j_2.l(jsonObj).d()
                    primitive = stringVal

                    try {
                        primitive = Integer.parseInt(stringVal)
                    } catch (e: Exception) {
                        try {
                            primitive = java.lang.Long.parseLong(stringVal)
                        } catch (e: Exception) {

                            // Only the exact lowercase strings become Booleans, because
                            // parseBoolean on its own would turn any other text into false.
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

    /**
     * A missing key or any failure during conversion returns defaultValue instead of throwing.
     */
    public fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return runCatching {
            jsonObject.get(key)?.let<i_2, Boolean?> { j_2.l(it)?.let(j_2::d) }
        }.getOrNull() ?: defaultValue
    }

    public fun getInt(key: String, defaultValue: Int = 0): Int {
        return runCatching {
            jsonObject.get(key)?.let<i_2, Int?> { j_2.l(it)?.let(j_2::i) }
        }.getOrNull() ?: defaultValue
    }

    public fun getLong(key: String, defaultValue: Long = 0L): Long {
        return runCatching {
            jsonObject.get(key)?.let<i_2, Long?> { j_2.l(it)?.let(j_2::n) }
        }.getOrNull() ?: defaultValue
    }

    public fun getString(key: String, default: String = ""): String {
        return runCatching {
            jsonObject.get(key)?.let<i_2, String?> { j_2.l(it)?.d() }
        }.getOrNull() ?: default
    }

    /**
     * Returns null instead of throwing when the key is missing or the value cannot be read as
     * settings.
     */
    public fun getSettings(key: String): JsonSettings? {
        return runCatching {
            jsonObject.get(key)?.let<i_2, JsonSettings?> {
                j_2.k(it)?.let { JsonSettings(it.toString()) }
            }
        }.getOrNull()
    }

    public fun getJsonArray(key: String): c_2? {
        return runCatching { jsonObject.get(key)?.let<i_2, c_2?>(j_2::j) }.getOrNull()
    }

    public fun putInt(key: String, value: Int) {

        // Every put copies all existing keys into a new builder, so its cost grows with the number
        // of keys.
        val builder = e0_2()
        builder.copyAllInto(jsonObject)

        builder.b(key, j_2.a(value))

        jsonObject = builder.a()
    }

    public fun putString(key: String, value: String) {

        val builder = e0_2()
        builder.copyAllInto(jsonObject)

        builder.b(key, j_2.b(value))

        jsonObject = builder.a()
    }

    public fun putSettings(key: String, value: JsonSettings) {

        val builder = e0_2()
        builder.copyAllInto(jsonObject)

        // Later puts on value replace value's own field, so they do not change what is stored
        // here.
        val objectVal = value.jsonObject

        builder.b(key, objectVal)

        jsonObject = builder.a()
    }

    override fun toString(): String {
        return jsonObject.toString()
    }

    companion object {
        public val json: b_2 = v_2.b(null, { configureJson(it) }, 1, null)

        private fun configureJson(builder: e_2) {
            builder.c(true)
        }
    }
}
