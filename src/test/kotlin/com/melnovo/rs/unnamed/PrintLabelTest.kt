package com.melnovo.rs.unnamed

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.print.LabelLayoutGenerator
import com.melnovo.rs.shipments.ShipmentsRig
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.printer.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class PrintLabelTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig by lazy { AndroidKeyStoreStandIn.install(); ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    // The dialog's third button in a row may lie past its edge on a small screen, so it is pressed by its action.
    /** Lets the app run, main-thread posts (its toasts) included, until [check] holds. */
    private fun eventually(check: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun print() = compose.onNodeWithText(rig.text(R.string.btn_print_preview)).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun anItemsLabelReachesTheLabelPrinter() {
        rig.seed(items = 2)
        compose.runOnUiThread { rig.nav.navigate(Screen.ItemsList.createRoute("S1")) }
        rig.waitForText("Box 1")
        compose.onAllNodesWithText("Box 1")[0].performClick()

        // No label printer chosen yet: the job is refused and says so.
        print()
        eventually { ShadowToast.getTextOfLatestToast() == rig.text(R.string.toast_connection_failed_is_printer_on) }

        val printer = PrinterStandIn(rig.context as Application).switchOn()
        rig.repository.updatePrinterConfiguration(printer.name, printer.mac, null, null, null, null)
        print()
        eventually { ShadowToast.getTextOfLatestToast() == rig.text(R.string.toast_label_printed) }
        val label = String(printer.received(), Charsets.ISO_8859_1)
        assertTrue(label.startsWith("SIZE 4,6\n"))
        // Sender is the customer, receiver the shipment's, and the barcode the item's.
        listOf("ANN LEE", "Bob Ray", "100000000002", "PRINT 1").forEach { assertTrue(it, label.contains(it, ignoreCase = true)) }
    }

    @Test
    fun aLongReceiverNameAndCompanyNameStayWithinTheFullLabel() {
        val label = String(LabelLayoutGenerator.generate(rig.context, CompanySettings(companyName = "Rapid Service Shipping Co"), QuoteItem(name = "Box", presetPrice = 1.0),
            "Ann Lee", "1 Road", "", "", "Jean-Pierre Mukendi Ka", "12 Avenue du Commerce Gombe", "", "T1"), Charsets.ISO_8859_1)
        // Font 3 is 16 dots a character at scale 1; the label is 800 dots wide.
        Regex("TEXT (-?\\d+),\\d+,\"3\",0,(\\d),\\d,\"(.*)\"").findAll(label).forEach { m ->
            val (x, xs, text) = m.destructured
            assertTrue(m.value, x.toInt() >= 0 && x.toInt() + text.length * 16 * xs.toInt() <= 800)
        }
    }
}
