/*
 * Pins down pure transfer rules: how the fee percentage is chosen, when a pickup is allowed, how
 * period and status filters match, and how dates are shown. Each test calls its rule directly with
 * literal inputs. The two helpers fix the "now" and the transfer's initiation time in UTC, so the
 * filter outcomes depend only on the dates written here.
 */
package com.melnovo.rs.moneytransfer

import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.TransferFee
import com.melnovo.rs.TransferStatus
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoneyTransferRulesTest {
    /**
     * The format is parsed in UTC, so the instants passed as "now" and as range bounds don't move
     * with the machine's zone. The !! fails the test on a string that does not parse.
     */
    private fun utc(s: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s)!!
    /**
     * Only the initiation time and status vary between the transfers this builds. Pickup code
     * "123456" is what the search in the last filter case matches.
     */
    private fun sentAt(s: String, status: TransferStatus = TransferStatus.PENDING) =
        MoneyTransfer("TXN-9", "123456", "Ann", null, "France", "Paris", "Bob", null, "DRC", "Kinshasa", 10.0, "", status, initiationDateTime = s)

    @Test
    fun feeIsTheSenderCountrysOutboundElseTheReceiverCountrysInboundElseFivePercent() {
        // France has outbound 0.03 and DRC has inbound 0.04. " france " still picks 0.03, so the
        // country match is trimmed and case-blind. Belgium to DRC falls back to DRC's inbound
        // 0.04. Belgium to China matches neither and gets 0.05.
        val fees = listOf(TransferFee("1", "France", inboundFee = 0.02, outboundFee = 0.03), TransferFee("2", "DRC", inboundFee = 0.04, outboundFee = 0.06))
        assertEquals(0.03, transferFeePercentage(fees, " france ", "DRC"), 0.0)
        assertEquals(0.04, transferFeePercentage(fees, "Belgium", "DRC"), 0.0)
        assertEquals(0.05, transferFeePercentage(fees, "Belgium", "China"), 0.0)
    }

    @Test
    fun pickupIsAllowedOnlyInTheReceiversCityWhateverTheSpelling() {
        // "RDC" and "Democratic Republic of the Congo" count as one country, and the city compare
        // is trimmed and case-blind. The next line shows that accents are ignored too. A different
        // city is refused, and blanks are refused for a non-admin. An admin passes even with no
        // receiver place at all.
        assertTrue(MoneyTransferParityRules.canPickupInArea("Kinshasa", "RDC", " kinshasa", "Democratic Republic of the Congo", isAdmin = false))
        assertTrue(MoneyTransferParityRules.canPickupInArea("Bruxèlles", "Belgium", "bruxelles", "BELGIUM", isAdmin = false))
        assertFalse(MoneyTransferParityRules.canPickupInArea("Kinshasa", "DRC", "Lubumbashi", "DRC", isAdmin = false))
        assertFalse(MoneyTransferParityRules.canPickupInArea("", "", "", "", isAdmin = false))
        assertTrue(MoneyTransferParityRules.canPickupInArea("Kinshasa", "DRC", "", "", isAdmin = true))
    }

    @Test
    fun periodFiltersStartOnMondayAndACustomRangeKeepsItsLastDay() {
        // 2024-06-16 is a Sunday, so WEEK starts on Monday 2024-06-10 at 00:00. One minute before
        // that falls outside. MONTH starts on June 1.
        val sunday = utc("2024-06-16 10:00:00")
        assertTrue(matchesTransferFilters(sentAt("2024-06-10 00:00:00"), "", TransferStatusFilter.ALL, TransferTimeFilter.WEEK, null, sunday))
        assertFalse(matchesTransferFilters(sentAt("2024-06-09 23:59:00"), "", TransferStatusFilter.ALL, TransferTimeFilter.WEEK, null, sunday))
        assertTrue(matchesTransferFilters(sentAt("2024-06-01 08:00:00"), "", TransferStatusFilter.ALL, TransferTimeFilter.MONTH, null, sunday))
        // The custom end is June 3 at 00:00, yet 23:00 that day still matches, so the whole last
        // day is kept. June 4 at 00:00 falls outside.
        val june1to3 = utc("2024-06-01 00:00:00").time to utc("2024-06-03 00:00:00").time
        assertTrue(matchesTransferFilters(sentAt("2024-06-03 23:00:00"), "", TransferStatusFilter.ALL, TransferTimeFilter.CUSTOM, june1to3, sunday))
        assertFalse(matchesTransferFilters(sentAt("2024-06-04 00:00:00"), "", TransferStatusFilter.ALL, TransferTimeFilter.CUSTOM, june1to3, sunday))
        // A pending transfer from today fails the COMPLETED filter. With the PENDING filter, the
        // search text "123456" matches it through its pickup code.
        assertFalse(matchesTransferFilters(sentAt("2024-06-16 09:00:00"), "", TransferStatusFilter.COMPLETED, TransferTimeFilter.TODAY, null, sunday))
        assertTrue(matchesTransferFilters(sentAt("2024-06-16 09:00:00"), "123456", TransferStatusFilter.PENDING, TransferTimeFilter.TODAY, null, sunday))
    }

    @Test
    fun aDateOnlyValueKeepsItsYearAndAZoneAfterATimeIsDropped() {
        // "12-31-2024" comes back as day-month-year. The offset-bearing timestamp is shown as
        // 05-03-2024 10:30, with the day first and no seconds.
        assertEquals("31-12-2024", MoneyTransferDateFormatter.displayDate("12-31-2024"))
        assertEquals("05-03-2024 10:30", MoneyTransferDateFormatter.displayDateTime("2024-03-05T10:30:00+02:00"))
    }
}
