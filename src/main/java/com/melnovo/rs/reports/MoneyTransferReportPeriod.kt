/*
 * Lists the report period lengths, each with an English display name.
 */
package com.melnovo.rs.reports

enum class MoneyTransferReportPeriod(val displayName: String) {
    DAILY("Daily"),
    WEEKLY("Weekly"),
    MONTHLY("Monthly"),
    YEARLY("Yearly")
}
