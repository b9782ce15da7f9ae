package com.melnovo.rs.reports

// Breaks ties of the previous comparator by agency code
private class AgencyPerformanceThenBy<T>(private val previousComparator: Comparator<Any?>) : Comparator<Any?> {
    /**
     * Within the same assigned or unassigned group, orders by ascending agency code.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else kotlin.comparisons.compareValues((a as MoneyTransferReportPdfGenerator.AgencyPerformance).agencyCode, (b as MoneyTransferReportPdfGenerator.AgencyPerformance).agencyCode)
    }
}
