package com.melnovo.rs.reports

import com.melnovo.rs.reports.MoneyTransferReportPdfGenerator.AgencyPerformance

// Orders unassigned agencies after assigned ones
private class AgencyPerformanceCompareBy : Comparator<AgencyPerformance> {
    /**
     * compareValues sorts false before true, so the "NON-ASSIGNÉE" code goes last.
     */
    override fun compare(a: AgencyPerformance, b: AgencyPerformance) = kotlin.comparisons.compareValues(a.agencyCode == "NON-ASSIGNÉE", b.agencyCode == "NON-ASSIGNÉE")
}
