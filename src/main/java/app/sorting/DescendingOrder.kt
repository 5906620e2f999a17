package app.sorting

import java.util.Comparator

/**
 * Compares values in reverse natural order by swapping the operands, and reversed returns
 * AscendingOrder.
 */
internal object DescendingOrder : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> = AscendingOrder
}
