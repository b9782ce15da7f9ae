package com.melnovo.rs.shipments

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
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

    private fun open(shipmentId: String) {
        compose.runOnUiThread { rig.nav.navigate("invoice_create/C1/$shipmentId?mode=shipment") }
        compose.waitForIdle()
    }

    /** The PDF the screen last handed to a viewer (through the chooser): a FileProvider URI of a file in the cache. */
    private fun viewedPdf(): Pair<Uri, ByteArray> {
        var chooser: Intent? = null
        eventually { shadowOf(compose.activity).nextStartedActivity?.also { chooser = it } != null }
        val uri = (chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.data!!
        assertEquals(listOf("com.melnovo.rs.fileprovider", "cache"), listOf(uri.authority, uri.pathSegments[0]))
        return uri to File(rig.context.cacheDir, uri.lastPathSegment!!).readBytes()
    }

    /** Lets the app run, main-thread posts included, until [check] holds; making and sending a PDF takes a while. */
    private fun eventually(check: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun pages(pdf: ByteArray) = Regex("/Type\\s*/Page\\b").findAll(String(pdf, Charsets.ISO_8859_1)).count()

    @Test
    fun theStoredShipmentsInvoiceIsGeneratedUploadedAndViewed() {
        rig.seed(items = 3)
        rig.repository.updateShipmentQuote("S1", 108.5)
        rig.repository.addPaymentToShipment("S1", 50.0, "Admin")
        rig.waitUntil { rig.repository.getShipmentById("S1")?.run { quotePrice == 108.5 && paymentHistory.size == 1 } == true }
        open("S1")
        rig.waitForText(rig.text(R.string.invoice_summary, 3, InvoicePdfGenerator.formatCurrencyPdf(108.5)))
        rig.click(rig.text(R.string.invoice_generate))
        eventually { rig.rows("shipments").single().optString("invoice_pdf_url").isNotBlank() }
        val uploaded = URL(rig.rows("shipments").single().optString("invoice_pdf_url")).readBytes()
        assertArrayEquals(File(rig.context.cacheDir, "invoice_S1.pdf").readBytes(), uploaded)

        // "View" fetches the uploaded invoice and hands it to a PDF viewer.
        eventually { !rig.repository.getShipmentById("S1")?.invoicePdfUrl.isNullOrBlank() }
        rig.click(rig.text(R.string.invoice_view))
        assertArrayEquals(uploaded, viewedPdf().second)
    }

    @Test
    fun eachShipmentOfACarrierGetsItsManifest() {
        rig.seed(items = 2)
        // A second shipment on the same carrier, with 40 units: one row each, so its table runs over a page.
        runBlocking { rig.repository.addShipmentToCustomerAndVessel("C1", Shipment("S2", "V1", "C1", "Cy Moe", "3 Lane")).join() }
        rig.repository.addItemToShipment("S2", "C1", QuoteItem(name = "Barrel", presetPrice = 20.0, quantity = 40, barcode = "200000000001"))
        rig.waitUntil { rig.repository.vessels.value.singleOrNull()?.shipments?.map { it.items.size }?.sorted() == listOf(1, 2) }

        val manifests = rig.repository.vessels.value.single().shipments.associate { shipment ->
            open(shipment.id)
            rig.waitForText(rig.text(R.string.shipment_number_label, shipment.id))
            rig.click(rig.text(R.string.shipment_manifest_caps))
            val (uri, pdf) = viewedPdf()
            assertTrue(uri.lastPathSegment!!.startsWith("manifest_${shipment.id}_"))
            shipment.id to pages(pdf)
        }
        assertEquals(1, manifests["S1"])
        assertTrue("40 rows take more than one page", manifests.getValue("S2") > 1)
    }
}
