/*
 * Builds a comparator that keeps the wrapped comparator's result and compares agency codes only
 * when that comparator reports a tie.
 */
package com.melnovo.rs.reports

import com.melnovo.rs.reports.MoneyTransferReportPdfGenerator.AgencyPerformance

// Breaks ties of the previous comparator by agency code
private class AgencyPerformanceThenBy(private val previousComparator: Comparator<AgencyPerformance>) : Comparator<AgencyPerformance> {
    override fun compare(a: AgencyPerformance, b: AgencyPerformance): Int {
        val previousCompare = previousComparator.compare(a, b)
        // String compareValues uses natural String order, which is case-sensitive.
        return if (previousCompare != 0) previousCompare else kotlin.comparisons.compareValues(a.agencyCode, b.agencyCode)
    }
}
