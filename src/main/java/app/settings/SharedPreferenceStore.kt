/*
 * Implements KeyValueStore on an Android SharedPreferences file that init opens, and hands out one
 * shared instance through getOrCreate. Until init runs, every write is skipped and every read
 * returns null or the given default. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background, so a read right after a put sees the new value.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences

open class SharedPreferenceStore : KeyValueStore {
    private var prefs: SharedPreferences? = null

    override fun getString(key: String): String? = prefs?.getString(key, null)

    override fun remove(key: String) {
        prefs?.edit()?.remove(key)?.apply()
    }

    override fun putBoolean(key: String, value: Boolean) {
        prefs?.edit()?.putBoolean(key, value)?.apply()
    }

    override fun putString(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    override fun putInt(key: String, value: Int) {
        prefs?.edit()?.putInt(key, value)?.apply()
    }

    override fun putLong(key: String, value: Long) {
        prefs?.edit()?.putLong(key, value)?.apply()
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean =
        prefs?.getBoolean(key, defValue) ?: defValue

    override fun getInt(key: String, defValue: Int): Int = prefs?.getInt(key, defValue) ?: defValue

    override fun getLong(key: String, defValue: Long): Long =
        prefs?.getLong(key, defValue) ?: defValue

    /**
     * Opens the file in private mode, so only this app can read it.
     */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("bd.connect", Context.MODE_PRIVATE)
    }

    companion object {
        private var instance: SharedPreferenceStore? = null

        /**
         * Creates the instance on the first call and returns that same one afterwards.
         */
        fun getOrCreate(): SharedPreferenceStore {
            return instance ?: SharedPreferenceStore().also { instance = it }
        }
    }
}
