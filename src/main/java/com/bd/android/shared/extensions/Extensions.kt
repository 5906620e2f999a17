/*
 * A grab-bag of extensions for spans, number and date formatting, Joda-Time UTC helpers,
 * collections and CloudResponse error codes. Members must be imported from Extensions to be used
 * as extensions. The UTC properties build on each other: utcTime feeds utcMidnightTime, which
 * feeds utcStartOfWeekTime. Each of them ignores its receiver and reads the current clock.
 */
package com.bd.android.shared.extensions

import android.net.Uri
import android.text.Spannable
import android.text.TextPaint
import android.text.style.UnderlineSpan
import android.text.style.URLSpan
import cloudmodel.CloudResponse
import app.json.JsonObjectWrapper
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone

@Suppress("unused")
object Extensions {
    /**
     * Removes the underline from all links in this text.
     */
    @Suppress("unused")
    fun Spannable.removeAllUrlSpanUnderline(): Unit {
        // Leaves each URLSpan in place, so links stay clickable, and lays over its exact range a
        // span whose draw state turns underlining off.
        for (urlSpan in this.getSpans(0, this.length, URLSpan::class.java)) {
            this.setSpan(object : UnderlineSpan() {
                override fun updateDrawState(tp: TextPaint) {
                    tp.isUnderlineText = false
                }
            }, this.getSpanStart(urlSpan), this.getSpanEnd(urlSpan), 0)
        }
    }

    /**
     * parseInt rejects surrounding spaces and values outside Int range, so " 5" and "3000000000"
     * both return default.
     */
    fun String.toSafeInt(default: Int = 0): Int =
            try {
                Integer.parseInt(this)
            } catch (e: NumberFormatException) {
                default
            }

    fun Int.toFormattedString(): String {
        // Uses the default locale's grouping; for example, 1234567 becomes "1,234,567" in a US
        // locale.
        return NumberFormat.getInstance().format(this)
    }

    fun Long.toFormattedString(): String {
        return NumberFormat.getInstance().format(this)
    }

    fun <T, R> T?.withNotNull(block: (T) -> R): R? = this?.let { block(it) }

    inline fun <T> T.applyIf(condition: Boolean, block: (T) -> Unit): T {
        if (condition) {
            block(this)
        }
        return this
    }

    fun round(a_n: Double, a_nDecimals: Int): Double {
        var multiplier = 1.0
        for (i in 0 until a_nDecimals)
            multiplier *= 10

        // Math.rint rounds halves to even, matching the top-level round in CommonExtensions.
        return Math.rint(a_n * multiplier) / multiplier
    }

    private val UTC: DateTimeZone
        get() = DateTimeZone.UTC

    /**
     * The offset is in milliseconds and is taken for the current instant, not the receiver's; a
     * UTC+2 default zone gives 7200000.
     */
    val DateTime.timeZoneOffset: Int
        get() = DateTimeZone.getDefault().getOffset(DateTime.now().millis)

    /**
     * Adds the local offset to UTC now, giving a UTC-zoned DateTime whose fields show local
     * wall-clock time: 10:00 UTC with +2h becomes 12:00 in zone UTC.
     */
    val DateTime.utcTime: DateTime
        get() = DateTime.now(UTC).plusMillis(timeZoneOffset)

    val DateTime.utcMidnightTime: DateTime
        get() = utcTime.withTimeAtStartOfDay()

    /**
     * withDayOfWeek stays within the ISO week, so a Sunday moves back six days to Monday.
     */
    val DateTime.utcStartOfWeekTime: DateTime
        get() = utcMidnightTime.withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay()


    inline fun <reified T> MutableList<T>.addNew(newList: List<T>) {
        // Because clear runs first, passing the list itself as newList leaves it empty.
        clear()
        addAll(newList)
    }

    @Suppress("unused")
    fun Date.toFormattedString(): String = DateFormat.getDateInstance().format(this)


    fun String.toUri(): Uri = Uri.parse(this)

    /**
     * Prefers the "code" field parsed from error.data, with -1 as its fallback. If data is
     * null or parsing throws, it uses error.code instead, and returns -101 when there is no error.
     */
    fun CloudResponse.getErrorCode(): Int {
        error?.data?.let {
            try {
                return JsonObjectWrapper(it).getInt("code", -1)
            } catch (_: Exception) {
            }
        }
        return error?.code ?: -101
    }

    inline fun <reified K, reified V> Map<K, V>.getOrThrow(key: K): V =
        get(key) ?: throw NoSuchElementException("Key $key not found in map")

    fun <T> notEmpty(collection: Collection<T>?): Boolean {
        return collection?.isNotEmpty() ?: false
    }
}
