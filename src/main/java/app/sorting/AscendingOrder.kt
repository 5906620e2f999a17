/*
 * Compares values by natural order, and reversed returns DescendingOrder rather than wrapping this
 * comparator.
 */
package app.sorting

import java.util.Comparator

internal object AscendingOrder : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return a.compareTo(b)
    }

    override fun reversed(): Comparator<Comparable<Any>> = DescendingOrder
}
