/*
 * Declares typed get, put and remove operations on string keys, where getString returns null for a
 * missing key and the other getters take a default.
 */
package app.settings

interface KeyValueStore {
    fun getString(key: String): String?

    fun remove(key: String)

    fun putBoolean(key: String, value: Boolean)

    fun putString(key: String, value: String)

    fun putInt(key: String, value: Int)

    fun putLong(key: String, value: Long)

    fun getBoolean(key: String, defValue: Boolean): Boolean

    fun getInt(key: String, defValue: Int): Int

    fun getLong(key: String, defValue: Long): Long
}
