/*
 * Checks the report rules without any UI: the calendar ranges that reportRange builds and the
 * money-transfer figures that buildMoneyTransferReportData works out. Dates are parsed as UTC so
 * that the expected labels and millisecond bounds do not depend on the machine's zone.
 */
package com.melnovo.rs.reports

import com.melnovo.rs.CompanySettings
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.agency.AgencyLocation
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    /**
     * Parses in UTC; the !! turns an unparseable fixture into an immediate failure.
     */
    private fun utc(s: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s)!!

    @Test
    fun rangesFollowTheCalendar() {
        // 2024-06-16 fell on a Sunday.
        val sunday = utc("2024-06-16 10:00:00")
        // The week containing that Sunday runs Monday 10 to Sunday 16, so weeks start on Monday.
        assertEquals("10-06-2024 - 16-06-2024", reportRange(ReportPeriod.WEEKLY, 0, sunday).label())
        assertEquals("16-06-2024", reportRange(ReportPeriod.DAILY, 0, sunday).label())
        // Offset -1 from January 2024 goes back across the year boundary to December 2023.
        assertEquals("01-12-2023 - 31-12-2023", reportRange(ReportPeriod.MONTHLY, -1, utc("2024-01-15 00:00:00")).label())
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals("01-02-2024 - 29-02-2024", reportRange(ReportPeriod.MONTHLY, 0, utc("2024-02-10 00:00:00")).label())
        val (start, end) = reportRange(ReportPeriod.YEARLY, 1, sunday)
        // Offset 1 gives the next year; its end is the first instant of the year after, while
        // labels show the last day.
        assertEquals(utc("2025-01-01 00:00:00").time to utc("2026-01-01 00:00:00").time, start to end)
    }

    @Test
    fun cashInCountsStandingSentTransfersAndCashOutThePickupsOfTheAgency() {
        val kin = AgencyLocation(id = "kin", name = "Kinshasa office", city = "Kinshasa", country = "DRC")
        // Fee is 5 % and the total paid is 1.05 × amount; for 100 that is 105.
        fun t(id: String, from: String, status: TransferStatus, amount: Double, pickupAt: String? = null, pickedAt: String? = null) =
            MoneyTransfer(id, id, "S", from, "DRC", "Kinshasa", "R", null, "DRC", "Kinshasa", amount, "", status,
                feeAmount = amount * 0.05, totalPaid = amount * 1.05, initiationDateTime = "2024-06-16 09:00:00", pickupDateTime = pickedAt, pickupLocationId = pickupAt)
        // a and b are sent from kin, c comes from lub and is picked up at kin, and d touches kin
        // in neither way.
        val transfers = listOf(
            t("a", "kin", TransferStatus.PENDING, 100.0),
            t("b", "kin", TransferStatus.CANCELED, 50.0),
            t("c", "lub", TransferStatus.COMPLETED, 80.0, pickupAt = "kin", pickedAt = "16-06-2024 12:00:00"),
            t("d", "lub", TransferStatus.PENDING, 70.0)
        )
        val day = reportRange(ReportPeriod.DAILY, 0, utc("2024-06-16 18:00:00"))
        val daily = buildMoneyTransferReportData(transfers, kin, MoneyTransferReportPeriod.DAILY, day, CompanySettings(), listOf(kin), "me")
        // d is not listed; b is listed even though it is canceled.
        assertEquals(listOf("a", "b", "c"), daily.transfers.map { it.transactionId })
        // 105 is only a's total paid; canceled b adds nothing.
        assertEquals(105.0, daily.cashReceivedForOutgoing, 1e-9)
        assertEquals(80.0, daily.cashDeliveredToCustomers, 1e-9)
        // Retained cash is 105 − 80 = 25.
        assertEquals(25.0, daily.expectedCashRetained, 1e-9)
        // Two sent (a, b) and one received (c).
        assertEquals(2 to 1, daily.sentOperationCount to daily.receivedOperationCount)
        // The canceled transfer is neither in the total nor in the count it is averaged over.
        assertEquals(90.0, daily.averageTransfer, 1e-9)
        val month = reportRange(ReportPeriod.MONTHLY, 0, utc("2024-06-16 18:00:00"))
        val monthly = buildMoneyTransferReportData(transfers, kin, MoneyTransferReportPeriod.MONTHLY, month, CompanySettings(), listOf(kin), "me")
        // In the monthly report only a and b are listed; c is not.
        assertEquals(listOf("a", "b"), monthly.transfers.map { it.transactionId })
    }
}
