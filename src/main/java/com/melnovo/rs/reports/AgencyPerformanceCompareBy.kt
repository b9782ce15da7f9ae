package com.melnovo.rs.reports

// Orders unassigned agencies after assigned ones
private class AgencyPerformanceCompareBy<T> : Comparator<Any?> {
    /**
     * compareValues sorts false before true, so the "NON-ASSIGNÉE" code goes last. Any other
     * element type fails the cast.
     */
    override fun compare(a: Any?, b: Any?) = kotlin.comparisons.compareValues((a as MoneyTransferReportPdfGenerator.AgencyPerformance).agencyCode == "NON-ASSIGNÉE", (b as MoneyTransferReportPdfGenerator.AgencyPerformance).agencyCode == "NON-ASSIGNÉE")
}
