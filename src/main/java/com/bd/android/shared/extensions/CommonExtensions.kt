/*
 * Small helpers for comparing lists, searching strings, formatting numbers and converting between
 * org.json values and Kotlin types. They share no state. The JSON helpers differ mainly in how
 * they treat missing keys, null receivers and malformed input: most return null, empty results or
 * defaults instead of throwing, but toStringList lets getString errors propagate.
 */
package com.bd.android.shared.extensions

import java.text.DecimalFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
fun List<Any?>.areEqual(newList: List<Any?>): Boolean {
    // Elements are compared pairwise with equals, so order matters: [1, 2] against [2, 1] gives
    // false.
    if (size != newList.size) {
        return false
    }
    return zip(newList).none { (previous, current) -> previous != current }
}

@Suppress("unused")
fun List<Any?>.areNotEqual(newList: List<Any?>): Boolean = !areEqual(newList)

@Suppress("unused")
fun String.firsIndexOfBetween(text: String, delimiters: List<String>): Pair<Int, String> {

    // Starting at text.length means any found delimiter wins; if none occurs, the result is
    // (text.length, "").
    var currentIndex = text.length
    var delimeterUsed = ""

    // Updates the shared currentIndex and delimeterUsed only when the delimiter occurs strictly
    // before index, so on a tie the earlier list entry is kept.
    fun String.indexOf(index: Int, delimeter: String): Boolean {
        return indexOf(delimeter).let {
            if (it != -1 && it < index) {
                currentIndex = it
                delimeterUsed = delimeter
                true
            } else {
                false
            }
        }
    }

    // Example: text "a,b;c" with [";", ","] first sets 3 for ";", then 1 for ",", returning (1,
    // ",").
    delimiters.forEach {
        text.indexOf(currentIndex, it)
    }

    return Pair(currentIndex, delimeterUsed)
}

val Locale.fullLanguage: String
    get() = "$language-$country"

@Suppress("unused")
val Long.stringWithSeparators: String
    get() = DecimalFormat("#,###").format(this)

fun String?.isNotNullOrEmpty(): Boolean {
    return !isNullOrEmpty()
}

fun String?.isNotTheSame(
    otherString: String,
    ignoreCase: Boolean = false
): Boolean {
    // With ignoreCase true this is a plain != check and a null receiver counts as different; with
    // false, a null or empty receiver always gives false.
    return if (ignoreCase) {
        otherString != this
    } else {
        !this.isNullOrEmpty() && otherString != this
    }
}

/**
 * A present key returns its optInt value, which is 0 when the value is not numeric; only a missing
 * key gives null.
 */
fun JSONObject.optIntIfExists(key: String): Int? {
    if (has(key)) {
        return optInt(key)
    }
    return null
}

fun JSONObject.optLongIfExists(key: String): Long? {
    if (has(key)) {
        return optLong(key)
    }
    return null
}

fun JSONObject.optStringIfExists(key: String): String? {
    if (has(key)) {
        return optString(key)
    }
    return null
}

/**
 * Scales by 10 to the power a_nDecimals, rounds, and scales back. For example, 1.2345 with 2 gives
 * 123.45, then 123, then 1.23. kotlin.math.round rounds halves to even, so 2.5 with 0 gives 2.0. A
 * zero or negative count rounds to a whole number.
 */
fun round(a_n: Double, a_nDecimals: Int): Double {
    var multiplier = 1.0
    for (i in 0 until a_nDecimals)
        multiplier *= 10

    return kotlin.math.round(a_n * multiplier) / multiplier
}

public inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

fun List<String>?.toJSONArray(): JSONArray {
    val result = JSONArray()
    this?.forEach {
        result.put(it)
    }
    return result
}

fun JSONArray?.toListOfStrings(): List<String> {
    val result = ArrayList<String>()
    try {
        // If getString throws partway through, the strings already added are kept, so the list may
        // be partial; a null receiver gives an empty list.
        this?.apply {
            for (i in 0 until length()) {
                result.add(getString(i))
            }
        }
    } catch (_: JSONException) {
    }
    return result
}

/**
 * Malformed text yields an empty array instead of an exception.
 */
fun String.toSafeJSONArray(): JSONArray = try {
    JSONArray(this)
} catch (_: JSONException) {
    JSONArray()
}

fun String.toSafeJSONObject(): JSONObject = try {
    JSONObject(this)
} catch (_: JSONException) {
    JSONObject()
}

fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val list = ArrayList<String>()
    val len = length()
    for (i in 0 until len)
        list.add(getString(i))
    return list
}
