/*
 * Declares a concrete Ordering subclass that adds no members of its own.
 */
package app.sorting

class DefaultOrdering : Ordering()
