/*
 * Walks one shipment's detail screen end to end, checking each step against the backend rows the
 * rig reads. The steps are saving a quote, then editing the receiver, moving the shipment to
 * another carrier, sending it to the POS, and adding and deleting payments. The last step deletes
 * the shipment. Each step waits for its row to change before the next starts, because all of them
 * edit the same shipment.
 */
package com.melnovo.rs.shipments

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShipmentDetailTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, so the rig is built from the rule's activity only when first used.
     */
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    /**
     * single() throws if S1 is missing, so this is not used once the shipment is deleted.
     */
    private fun shipment() = rig.rows("shipments").single { it.optString("id") == "S1" }

    @Test
    fun quoteReceiverCarrierPosPaymentsAndDelete() {
        // One item and two carriers, so the shipment can be moved to V2.
        rig.seed(items = 1, twoCarriers = true)
        compose.runOnUiThread { rig.nav.navigate(Screen.ShipmentDetail.createRoute("S1")) }
        rig.waitForText("Bob Ray")

        // A quote that is not a number is saved as none, and the toast offers the items' total plus 8.5 %.
        val quote = compose.onNodeWithText(rig.text(R.string.quote_label))
        // Text that does not parse as a number.
        quote.performTextInput("abc")
        rig.click(rig.text(R.string.btn_save))
        // The items total 10, and 10 × 1.085 = 10.85.
        rig.waitUntil { ShadowToast.getTextOfLatestToast() == rig.text(R.string.quote_saved_as, "10.85") }
        // A grouping comma is accepted, so this saves as 1250.5.
        quote.performTextReplacement("1,250.50")
        rig.click(rig.text(R.string.btn_save))
        rig.waitUntil { shipment().optDouble("quote_price") == 1250.5 }

        rig.click(rig.text(R.string.action_edit))
        // The last "2 Street" node is the edit dialog's field, not the one on the page.
        compose.onAllNodesWithText("2 Street").onLast().performTextReplacement("9 Avenue")
        // The last Save button is the dialog's.
        compose.onAllNodesWithText(rig.text(R.string.btn_save)).onLast().performClick()
        rig.waitUntil { shipment().optString("receiver_address") == "9 Avenue" }

        rig.click(rig.text(R.string.available_carriers))
        rig.click(rig.text(R.string.vessel_label_format, rig.text(R.string.container), "V2", "CD"))
        rig.waitUntil { shipment().optString("vessel_id") == "V2" }

        // onNode requires exactly one toggleable node, so this is the POS switch.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        rig.waitUntil { shipment().optInt("sent_to_pos") == 1 }

        listOf("500" to "500.00", "250.50" to "750.50").forEach { (amount, paid) ->
            compose.onNodeWithText(rig.text(R.string.amount_caps)).performTextInput(amount)
            rig.click(rig.text(R.string.add_payment))
            rig.waitForText(rig.text(R.string.total_paid_caps) + " " + paid)
        }
        // Both payments are stored as rows.
        rig.waitUntil { rig.rows("payments").size == 2 }
        // 1250.50 − 750.50 = 500.00 still owed.
        rig.waitForText(rig.text(R.string.remaining_balance_label) + " 500.00")
        // Not paid in full while a balance remains.
        compose.onNodeWithText(rig.text(R.string.paid_in_full_caps)).assertDoesNotExist()
        // Delete icons: one per payment, then the shipment's in the top bar (the Scaffold puts its content first).
        compose.onAllNodesWithContentDescription(rig.text(R.string.action_delete))[1].performClick()
        // Deleting the second icon leaves one payment.
        rig.waitUntil { rig.rows("payments").size == 1 }

        // The last delete icon is the top bar's, which deletes the shipment itself.
        compose.onAllNodesWithContentDescription(rig.text(R.string.action_delete)).onLast().performClick()
        // Confirms in the dialog, whose button has the same text.
        compose.onNodeWithText(rig.text(R.string.action_delete)).performClick()
        // The row is gone and the success toast has been shown.
        rig.waitUntil { rig.rows("shipments").isEmpty() && ShadowToast.getTextOfLatestToast() == rig.text(R.string.shipment_deleted_successfully) }
    }
}
