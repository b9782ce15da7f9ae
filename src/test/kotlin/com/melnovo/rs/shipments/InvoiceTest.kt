package com.melnovo.rs.shipments

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.Shipment
import com.melnovo.rs.print.InvoicePdfGenerator
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.pdf.ShadowPdfDocument

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
class InvoiceTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig by lazy { AndroidKeyStoreStandIn.install(); ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    /** FileProvider keeps the roots it read in a static, and each test here has its own cacheDir. */
    @Before fun freshFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Goes straight to the invoice route for customer C1 in shipment mode and lets the screen
     * settle.
     */
    private fun open(shipmentId: String) {
        compose.runOnUiThread { rig.nav.navigate("invoice_create/C1/$shipmentId?mode=shipment") }
        compose.waitForIdle()
    }

    /** The PDF the screen last handed to a viewer (through the chooser): a FileProvider URI of a file in the cache. */
    private fun viewedPdf(): Pair<Uri, ByteArray> {
        var chooser: Intent? = null
        // Polls until the screen has started an activity and keeps that intent.
        eventually { shadowOf(compose.activity).nextStartedActivity?.also { chooser = it } != null }
        // The chooser carries the real view intent in EXTRA_INTENT; its data is the PDF's URI.
        val uri = (chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.data!!
        // The URI must come from the app's FileProvider authority and its cache root.
        assertEquals(listOf("com.melnovo.rs.fileprovider", "cache"), listOf(uri.authority, uri.pathSegments[0]))
        // Reads the file by its last path segment, so it must sit directly in cacheDir.
        return uri to File(rig.context.cacheDir, uri.lastPathSegment!!).readBytes()
    }

    /** Lets the app run, main-thread posts included, until [check] holds; making and sending a PDF takes a while. */
    private fun eventually(check: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * ISO-8859-1 maps each byte to one char, so binary streams do not break the match; \b stops
     * /Pages from counting.
     */
    private fun pages(pdf: ByteArray) = Regex("/Type\\s*/Page\\b").findAll(String(pdf, Charsets.ISO_8859_1)).count()

    /** The texts a PDF's pages say, in the order they were drawn. */
    private fun texts(pdf: ByteArray) = Regex("\\((.*?)\\) Tj").findAll(String(pdf, Charsets.ISO_8859_1)).map { it.groupValues[1] }.toList()

    @Test
    fun theShipmentPageOpensItsInvoiceWhichIsGeneratedUploadedAndViewed() {
        rig.seed()
        // Barrel costs 60 × 2 = 120, and Box/Case is one unit at 35.
        rig.repository.addItemToShipment("S1", "C1", QuoteItem(id = "B", name = "Barrel", presetPrice = 60.0, quantity = 2, barcode = "300000000001"))
        rig.repository.addItemToShipment("S1", "C1", QuoteItem(id = "K", name = "Box/Case", presetPrice = 35.0, barcode = "300000000002"))
        rig.repository.addPaymentToShipment("S1", 100.0, "Admin")
        // Both items and the payment must be stored before the page opens.
        rig.waitUntil { rig.repository.getShipmentById("S1")?.run { items.size == 2 && paymentHistory.size == 1 } == true }
        compose.runOnUiThread { rig.nav.navigate(Screen.ShipmentDetail.createRoute("S1")) }
        compose.onNodeWithText(rig.text(R.string.tax_invoice_caps)).performScrollTo().performClick()
        // The summary counts 2 lines.
        rig.waitForText(rig.text(R.string.invoice_summary, 2, InvoicePdfGenerator.formatCurrencyPdf(0.0)))
        rig.click(rig.text(R.string.invoice_generate))
        // Generation ends once the shipment row holds a non-blank invoice URL.
        eventually { rig.rows("shipments").single().optString("invoice_pdf_url").isNotBlank() }
        val uploaded = URL(rig.rows("shipments").single().optString("invoice_pdf_url")).readBytes()
        // The uploaded bytes must equal the copy written to invoice_S1.pdf in the cache.
        assertArrayEquals(File(rig.context.cacheDir, "invoice_S1.pdf").readBytes(), uploaded)
        // Its lines: description, barcode, quantity, amount; then the payment.
        val said = texts(uploaded)
        // After an item's name come its barcode, quantity and line amount, drawn in that order.
        assertEquals(listOf("Barrel", "300000000001", "2", "$120"), said.subList(said.indexOf("Barrel"), said.indexOf("Barrel") + 4))
        assertEquals(listOf("Box/Case", "300000000002", "1", "$35"), said.subList(said.indexOf("Box/Case"), said.indexOf("Box/Case") + 4))
        // The payment's $100 is drawn after the payment label.
        assertTrue(said.drop(said.indexOf(rig.text(R.string.payment_activity_label))).contains("$100"))

        // "View" fetches the uploaded invoice and hands it to a PDF viewer.
        eventually { !rig.repository.getShipmentById("S1")?.invoicePdfUrl.isNullOrBlank() }
        // Viewing fetches the uploaded file, and it must reach the viewer unchanged.
        rig.click(rig.text(R.string.invoice_view))
        assertArrayEquals(uploaded, viewedPdf().second)
    }

    @Test
    fun nineItemRowsRunOntoASecondPageAndAmountsKeepTheirCents() {
        // Nine rows at 12.50 each; rig.context starts the rig although no screen is used.
        val items = (1..9).map { QuoteItem(id = "I$it", name = "Item $it", presetPrice = 12.5, barcode = "40000000000$it") }
        val pdf = generateInvoice(rig.context, Customer("C1", "Ann Lee", "", "", ""), Shipment("S9", "V1", "C1", "Bob Ray", "2 Road", items = items), CompanySettings(), "me").readBytes()
        val said = texts(pdf)
        // Nine rows need a second page.
        assertEquals(2, pages(pdf))
        (1..9).forEach { assertTrue("Item $it", said.contains("Item $it")) }
        // Amounts keep their cents: 12.5 prints as $12.50.
        assertTrue(said.contains("$12.50"))
    }

    @Test
    fun eachShipmentOfACarrierGetsItsManifest() {
        // S1 gets two item rows.
        rig.seed(items = 2)
        // A second shipment on the same carrier, with 40 units: one row each, so its table runs over a page.
        runBlocking { rig.repository.addShipmentToCustomerAndVessel("C1", Shipment("S2", "V1", "C1", "Cy Moe", "3 Lane")).join() }
        // 40 units of a single item still make 40 manifest rows.
        rig.repository.addItemToShipment("S2", "C1", QuoteItem(name = "Barrel", presetPrice = 20.0, quantity = 40, barcode = "200000000001"))
        // Waits until the carrier holds both shipments, with 1 and 2 items.
        rig.waitUntil { rig.repository.vessels.value.singleOrNull()?.shipments?.map { it.items.size }?.sorted() == listOf(1, 2) }

        val manifests = rig.repository.vessels.value.single().shipments.associate { shipment ->
            open(shipment.id)
            // The shipment's number on screen confirms the right invoice screen is open before the
            // manifest is tapped.
            rig.waitForText(rig.text(R.string.shipment_number_label, shipment.id))
            rig.click(rig.text(R.string.shipment_manifest_caps))
            val (uri, pdf) = viewedPdf()
            // Each manifest file is named after its own shipment.
            assertTrue(uri.lastPathSegment!!.startsWith("manifest_${shipment.id}_"))
            shipment.id to pages(pdf)
        }
        // Two rows fit on one page.
        assertEquals(1, manifests["S1"])
        assertTrue("40 rows take more than one page", manifests.getValue("S2") > 1)
    }
}
