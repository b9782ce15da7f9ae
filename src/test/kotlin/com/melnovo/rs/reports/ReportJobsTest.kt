/*
 * Runs the full app, with MainActivity under an AppHost rule, to check the office report and the
 * money-transfer report. Before each test it seeds data through host calls: two offices with a
 * carrier each, three shipments, one delivery, an activity log line and two transfers sent from
 * Kinshasa. Each test signs in as admin and opens the Kinshasa office from the location-reports
 * drawer entry. It then checks the totals on screen, shares the report as a PDF and prints it. PDF
 * output goes through a shadow PdfDocument, and the UI helpers come from the money-transfer tests.
 */
package com.melnovo.rs.reports

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melnovo.rs.AppHost
import com.melnovo.rs.MainActivity
import com.melnovo.rs.R
import com.melnovo.rs.moneytransfer.call
import com.melnovo.rs.moneytransfer.eventually
import com.melnovo.rs.moneytransfer.openDrawerEntry
import com.melnovo.rs.moneytransfer.seedTransfer
import com.melnovo.rs.moneytransfer.sharedFileName
import com.melnovo.rs.moneytransfer.shows
import com.melnovo.rs.moneytransfer.signInAsAdmin
import com.melnovo.rs.moneytransfer.str
import com.melnovo.rs.moneytransfer.tap
import com.melnovo.rs.moneytransfer.today
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.pdf.ShadowPdfDocument

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPdfDocument::class])
class ReportJobsTest {
    /**
     * The backend host; the rule chain below starts it before the activity and stops it after.
     */
    private val host = AppHost()
    /**
     * Not annotated as a rule by itself; it runs only inside the chain, so the activity launches
     * after the host is up.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /** FileProvider keeps the roots it read in a static, and each test here has its own cacheDir. */
    @Before fun freshFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** Two offices; carriers to each with three shipments (one delivered today), a log line and two transfers for Kinshasa. */
    @Before
    fun seed() {
        // Each office gets a location and a container carrier to its city, shipped today, so both
        // fall in the current period.
        listOf("kin" to "Kinshasa", "lub" to "Lubumbashi").forEach { (id, city) ->
            host.call("save_agency_location", JSONObject().put("id", id).put("locationNumber", id.uppercase()).put("name", "$city office").put("city", city).put("country", "DRC"))
            host.call("save_vessel", JSONObject().put("id", "v-$id").put("type", "CONTAINER").put("booking_number", "B-$id").put("origin_city", "Guangzhou")
                .put("origin_country", "China").put("destination_city", city).put("destination_country", "DRC").put("shipping_date", today("dd-MM-yyyy")))
        }
        // One customer owns every shipment, so the two offices differ only by carrier.
        host.call("save_customer", JSONObject().put("id", "c1").put("name", "Zed Moss").put("email", "zed@example.com").put("phone", "+243 81 1").put("address", "Kinshasa"))
        // Kinshasa's carrier holds S1 and S2, quoted 100 and 200; S3, quoted 500, goes to
        // Lubumbashi.
        listOf(Triple("S1", "v-kin", 100.0), Triple("S2", "v-kin", 200.0), Triple("S3", "v-lub", 500.0)).forEach { (id, vessel, quote) ->
            host.call("save_shipment", JSONObject().put("id", id).put("vessel_id", vessel).put("customer_id", "c1").put("receiver_name", "Bob").put("quote_price", quote))
        }
        // S2 is delivered today, which puts its deliverer in the office's staff list.
        host.call("complete_delivery", JSONObject().put("id", "S2").put("is_delivered", 1).put("delivered_by", "Ann Lee").put("delivered_at", today("dd-MM-yyyy HH:mm")))
        // The activity log line names the other agent shown in the staff list.
        host.call("log_agency_activity", JSONObject().put("id", "l1").put("locationId", "kin").put("actionType", "SHIPMENT").put("description", "Received cargo")
            .put("agentName", "Dora Fox").put("agentEmail", "dora@example.com").put("timestamp", System.currentTimeMillis()))
        // Both transfers are sent from kin, so only the Kinshasa and all-agencies views list them.
        host.seedTransfer("TXN-1", "111111", "Ann Lee", "Bob Kay", 100.0, senderLocationId = "kin")
        host.seedTransfer("TXN-2", "222222", "Cid Roe", "Dee Fox", 250.0, senderLocationId = "kin")
    }

    private fun openOfficeReport() {
        // Signs in as admin, since the reports are reached from the app's drawer.
        compose.signInAsAdmin()
        compose.openDrawerEntry(R.string.nav_title_location_reports)
        // Polls, because the location list loads from the host after navigation.
        compose.eventually { compose.shows("Kinshasa office", false) }
        compose.tap("Kinshasa office")
        // The staff line joins the log line's agent and S2's deliverer, which proves the activity
        // log and deliveries are both read.
        compose.eventually { compose.shows("Staff: Dora Fox, Ann Lee") }
    }

    @Test
    fun officeReportCountsTheOfficesShipmentsAndIsSharedAndPrinted() {
        openOfficeReport()
        // $300 is S1 + S2 (100 + 200); S3's 500 belongs to the other office. S2 is listed with its
        // receiver.
        assertTrue(compose.shows("\$300", false) && compose.shows("S2 · Bob"))
        compose.tap("PDF")
        // Sharing sends a file whose name ends in .pdf.
        assertTrue(compose.sharedFileName().endsWith(".pdf"))
        compose.tap("Print")
        // The previous period has no seeded data, so the staff list and the total both come out
        // empty.
        compose.onNodeWithContentDescription(compose.str(R.string.content_desc_previous_period)).performClick()
        compose.eventually { compose.shows("Staff: none recorded") && compose.shows("\$0", false) }
    }

    @Test
    fun moneyTransferReportListsTheAgencysTransfersAndIsShared() {
        openOfficeReport()
        compose.tap("Money-transfer report")
        // Both transfers sent from kin are listed with sender and receiver.
        compose.eventually { compose.shows("RS/1 · Ann Lee → Bob Kay") && compose.shows("RS/2 · Cid Roe → Dee Fox") }
        compose.tap("Lubumbashi office")
        // Lubumbashi sent nothing, so its empty message shows.
        compose.eventually { compose.shows(compose.str(R.string.no_transactions_for_agency_period)) }
        compose.tap("All agencies")
        // The all-agencies view still holds Kinshasa's transfers.
        compose.eventually { compose.shows("RS/2 · Cid Roe") }
        compose.tap("PDF")
        // The shared money-transfer PDF has a fixed name prefix.
        assertTrue(compose.sharedFileName().startsWith("Rapport Rapid Service"))
    }
}
