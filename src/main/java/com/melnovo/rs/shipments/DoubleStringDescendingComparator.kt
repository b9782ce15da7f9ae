package com.melnovo.rs.shipments

import kotlin.comparisons.compareValues

/**
 * Orders numeric strings in descending order; strings that don't parse as a number count as 0.
 */
class DoubleStringDescendingComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val valB = b.toDoubleOrNull() ?: 0.0
        val valA = a.toDoubleOrNull() ?: 0.0
        // Arguments are swapped for descending order, e.g. "10" before "2.5".
        return compareValues(valB, valA)
    }
}
