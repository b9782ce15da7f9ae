/*
 * Carries the inputs of one money-transfer report and works out its counts and totals from the
 * transfer list each time they are read. Status checks compare the enum's name as a string, so a
 * status outside these five names falls into no status count. The totals still include it unless
 * it is canceled, rejected or deleted. Cash figures and operation counts are passed in and default
 * to zero.
 */
package com.melnovo.rs.reports

import com.melnovo.rs.CompanySettings
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.agency.AgencyLocation

data class MoneyTransferReportData(
    val company: CompanySettings,
    val agency: AgencyLocation?,
    val agencyScopeLabel: String,
    val period: MoneyTransferReportPeriod,
    val periodLabel: String,
    val startDateLabel: String,
    val endDateLabel: String,
    val generatedBy: String,
    val generatedAtLabel: String,
    val transfers: List<MoneyTransfer>,
    val locationsById: Map<String, AgencyLocation>,
    val cashReceivedForOutgoing: Double = 0.0,
    val cashDeliveredToCustomers: Double = 0.0,
    val sentOperationCount: Int = 0,
    val receivedOperationCount: Int = 0
) {
    /**
     * Nothing is cached, so each getter walks the whole transfer list again.
     */
    val transactionCount: Int get() = transfers.size
    val completedCount: Int get() = transfers.count { it.status.name == "COMPLETED" }
    val pendingCount: Int get() = transfers.count { it.status.name == "PENDING" }
    val canceledCount: Int get() = transfers.count { it.status.name == "CANCELED" }
    val rejectedCount: Int get() = transfers.count { it.status.name == "REJECTED" }
    val deletedCount: Int get() = transfers.count { it.status.name == "DELETED" }
    // Canceled, rejected and deleted transfers are left out of the totals
    val principalTotal: Double get() = transfers.filterNot { setOf("CANCELED", "REJECTED", "DELETED").contains(it.status.name) }.sumOf { it.amount }
    /**
     * Counts only completed transfers, while principalTotal also keeps pending ones. For example,
     * completed 200 and pending 100 give 200 here and 300 there.
     */
    val completedPrincipalTotal: Double get() = transfers.filter { it.status.name == "COMPLETED" }.sumOf { it.amount }
    /**
     * Sums fees over the same transfers that principalTotal keeps.
     */
    val feeTotal: Double get() = transfers.filterNot { setOf("CANCELED", "REJECTED", "DELETED").contains(it.status.name) }.sumOf { it.feeAmount }
    // Uses amount plus fee when no paid total was recorded
    val totalCollected: Double get() = transfers.filterNot { setOf("CANCELED", "REJECTED", "DELETED").contains(it.status.name) }.sumOf { if (it.totalPaid > 0.0) it.totalPaid else it.amount + it.feeAmount }
    /**
     * Divides by the transfers that principalTotal counts. For example, 200 and 100 plus one
     * canceled 50 gives 300 / 2 = 150.
     */
    val averageTransfer: Double get() = (transactionCount - canceledCount - rejectedCount - deletedCount).let { counted -> if (counted == 0) 0.0 else principalTotal / counted }
    /**
     * Goes negative when more cash was delivered than received. For example, 500 received and 800
     * delivered give -300.
     */
    val expectedCashRetained: Double get() = cashReceivedForOutgoing - cashDeliveredToCustomers
}
