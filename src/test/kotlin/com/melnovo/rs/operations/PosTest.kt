/*
 * Drives the point-of-sale screens through a shared test rig. Each test seeds shipment items,
 * marks shipment S1 for the POS and opens the POS from the operations hub. It then acts on Compose
 * nodes and checks both the screen and the backend rows the rig reads back. Toasts are read from
 * Robolectric's latest-toast text. Sales are read by posting get_pos_sales for the signed-in
 * employee. The rig is built lazily and stopped after each test, so the first rig call in a test
 * also starts it.
 */
package com.melnovo.rs.operations

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melnovo.rs.R
import com.melnovo.rs.operations.pos.PosPaymentMethod
import com.melnovo.rs.operations.pos.PosSaleItem
import com.melnovo.rs.operations.pos.PosSaleTransaction
import com.melnovo.rs.shipments.ShipmentsRig
import java.util.Date
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp") // wider windows make Robolectric measure the dialogs' text fields over and over
class PosTest {
    /**
     * Hosts a bare ComponentActivity; the rig is built on this rule and drives whatever it puts on
     * screen.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, so the rig is built only once the rule has its activity, and not when the test class
     * is constructed.
     */
    private val rig by lazy { ShipmentsRig(compose).start() }

    /**
     * This call reads the rig too, so a test that never touched the rig still starts it here
     * before stopping it.
     */
    @After fun stop() = rig.stop()

    /** Two items of a shipment sent to the POS; the operations hub opens the POS on its Sale tab. */
    private fun openPos(items: Int = 2) {
        // With items = 0 the shipment has nothing in stock, which leaves only manual items and
        // direct repository sales.
        rig.seed(items)
        rig.repository.toggleShipmentPosStatus("S1", true)
        // The POS is reached through the operations hub rather than by a route, so the hub's entry
        // is exercised as well.
        rig.click(rig.text(R.string.nav_title_operations))
        rig.click(rig.text(R.string.op_pos_system))
    }

    /**
     * Posts again on every call, so waitUntil loops that use it see fresh backend data each time.
     */
    private fun sales() = rig.post("get_pos_sales", JSONObject().put("employee_id", rig.repository.userProfile.value.dbId)).getJSONArray("transactions")
    /**
     * Only the most recent toast is compared, so this must run before any later toast replaces it.
     */
    private fun toastIs(id: Int) = rig.waitUntil { ShadowToast.getTextOfLatestToast() == rig.text(id) }

    @Test
    fun itemsOfAShipmentAreSoldForCash() {
        openPos()
        // Seeing the last seeded item means the list has loaded both items.
        rig.waitForText("Box 1")
        compose.onNodeWithContentDescription(rig.text(R.string.pos_add_to_cart_desc, "Box 0")).performClick()
        // The only one in stock is already in the cart.
        compose.onNodeWithContentDescription(rig.text(R.string.pos_add_to_cart_desc, "Box 0")).performClick()
        // The refusal toast shows that the cart caps each item at its stock.
        toastIs(R.string.pos_cannot_add_more)
        // Switches the list layout and then adds the second item through its own button in the new
        // view.
        compose.onNodeWithContentDescription(rig.text(R.string.pos_toggle_view_desc)).performClick()
        compose.onNodeWithContentDescription(rig.text(R.string.pos_add_to_cart_desc, "Box 1")).performClick()
        // The cart format takes the item count and the total: 2 items for 20.00.
        rig.waitForText(rig.text(R.string.pos_cart_format, 2, "20.00"))
        rig.click(rig.text(R.string.pos_checkout))
        rig.click(rig.text(R.string.cash))
        // The sale is written asynchronously, so the test polls until exactly one transaction
        // exists.
        rig.waitUntil { sales().length() == 1 }
        val sale = sales().getJSONObject(0)
        // Compared as one list of strings so that a single failure shows all three values; the
        // total 20.0 goes through Double.toString.
        assertEquals(listOf("CASH", "20.0", "2"), listOf(sale.getString("payment_method"), sale.getDouble("total_amount").toString(), sale.getJSONArray("items").length().toString()))
        // Every seeded item row must now carry is_sold = 1, not only the last one sold.
        rig.waitUntil { rig.rows("items").all { it.optInt("is_sold") == 1 } }
        // Sold items leave the sale list, so it falls back to its empty text.
        rig.waitForText(rig.text(R.string.pos_no_items))
    }

    @Test
    fun aManualItemWithAPhotoIsSavedAndPutInTheCart() {
        // No stock, so only the manual-item path is open.
        openPos(items = 0)
        compose.onNodeWithContentDescription(rig.text(R.string.pos_manual_item)).performClick()
        compose.onNodeWithText(rig.text(R.string.pos_item_name)).performTextInput("Radio")
        // No price: nothing is saved.
        rig.click(rig.text(R.string.pos_add_to_cart))
        // A name without a price is rejected with this toast, and no manual_items row is written.
        toastIs(R.string.pos_invalid_manual_item)
        compose.onNodeWithText(rig.text(R.string.pos_item_price)).performTextInput("15")
        // The quantity field is found by its default text "1" and set to 2.
        compose.onNodeWithText("1").performTextReplacement("2")
        rig.click(rig.text(R.string.pos_take_photo))
        // Lets the click start the camera request so that nextStartedActivityForResult has
        // something to return.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity as Activity)
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // Answers the screen's own request intent with RESULT_OK and a 40×30 bitmap in the "data"
        // extra, which is the shape of a thumbnail camera result.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        // The photo button is back once the picture has been optimized.
        rig.waitUntil { compose.onAllNodes(hasText(rig.text(R.string.pos_take_photo)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rig.click(rig.text(R.string.pos_add_to_cart))
        // The saved row must have the name and an image_uri under a files directory, which shows
        // the photo was written to storage.
        rig.waitUntil { rig.rows("manual_items").any { it.optString("name") == "Radio" && it.optString("image_uri").contains("/files/") } }
        // Quantity 2 at 15 gives the cart total 30.00.
        rig.waitForText(rig.text(R.string.pos_cart_format, 2, "30.00"))
    }

    @Test
    fun todaysSalesAreAddedUpByPaymentMethod() {
        openPos(items = 0)
        val me = rig.repository.userProfile.value.dbId
        // Three sales today: cash 12.5 + 5.0 = 17.50, mobile money 7.50, for a total of 25.00.
        listOf(PosPaymentMethod.CASH to 12.5, PosPaymentMethod.MOBILE_MONEY to 7.5, PosPaymentMethod.CASH to 5.0).forEach { (method, price) ->
            rig.repository.savePosSale(PosSaleTransaction(shipmentId = "S1", employeeId = me, paymentMethod = method, totalAmount = price, items = listOf(PosSaleItem(name = "Cup", price = price))))
        }
        // A sale of another day is not counted.
        rig.repository.savePosSale(PosSaleTransaction(employeeId = me, totalAmount = 99.0, date = Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000)))
        // Four sales in all, counting the one dated three days ago.
        rig.waitUntil { sales().length() == 4 }
        rig.click(rig.text(R.string.pos_tab_daily))
        // 25.00 leaves out the 99.0 sale, because the daily tab counts only today.
        rig.waitForText(rig.text(R.string.pos_total_sales_formatted, "25.00"))
        rig.waitForText("${rig.text(R.string.cash)}: 17.50")
        rig.waitForText("${rig.text(R.string.mobile)}: 7.50")
    }

    @Test
    fun pastSalesAreFoundByPeriodAndShipment() {
        // No items are needed; the sales are written straight through the repository.
        openPos(items = 0)
        val me = rig.repository.userProfile.value.dbId
        rig.repository.savePosSale(PosSaleTransaction(shipmentId = "SHIP-A", employeeId = me, totalAmount = 3.0, items = listOf(PosSaleItem(name = "Pen", price = 3.0))))
        // Dated 400 days back, so the report's default period leaves it out until the all-time
        // filter is chosen.
        rig.repository.savePosSale(PosSaleTransaction(shipmentId = "SHIP-B", employeeId = me, totalAmount = 4.0, date = Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000),
            items = listOf(PosSaleItem(name = "Old lamp", price = 4.0))))
        // Both sales are in the backend before the report is opened.
        rig.waitUntil { sales().length() == 2 }
        rig.click(rig.text(R.string.pos_tab_report))
        rig.waitForText("Pen")
        // Counted directly, because the node must be absent and not merely not yet shown.
        assertEquals(0, compose.onAllNodes(hasText("Old lamp")).fetchSemanticsNodes().size)
        rig.click(rig.text(R.string.filter_all_time))
        rig.waitForText("Old lamp")
        // A search that matches no agent or shipment shows nothing; a shipment reference finds its sale.
        compose.onNodeWithText(rig.text(R.string.search_agent_or_shipment)).performTextInput("zzz")
        // Waits for the list to update after "zzz" is typed, since filtering is not instant.
        rig.waitUntil { compose.onAllNodes(hasText("Pen")).fetchSemanticsNodes().isEmpty() }
        // The lower-case "ship-b" still finds SHIP-B, so the search ignores case.
        compose.onNodeWithText("zzz").performTextReplacement("ship-b")
        rig.waitForText("Old lamp")
        // The shipment search keeps only SHIP-B's sale, so the sale on SHIP-A is gone.
        assertEquals(0, compose.onAllNodes(hasText("Pen")).fetchSemanticsNodes().size)
    }

    @Test
    fun aLostItemIsReportedAndRecovered() {
        openPos()
        rig.waitForText("Box 1")
        // Tapping the item opens its actions, and the lost report is one of them.
        rig.click("Box 0")
        rig.click(rig.text(R.string.pos_report_lost))
        // Item I0 is flagged is_lost_stolen = 1 in the backend.
        rig.waitUntil { rig.rows("items").single { it.optString("id") == "I0" }.optInt("is_lost_stolen") == 1 }
        rig.click(rig.text(R.string.pos_tab_lost_items))
        // The lost entry names the signed-in profile as its reporter.
        rig.waitForText(rig.text(R.string.reported_by_format, "Admin"))
        // The button label is a literal, not a string resource.
        rig.click("RECOVERED ITEM")
        rig.waitUntil { ShadowToast.getTextOfLatestToast() == "✅ Item Recovered to Store" }
        // Recovery clears the flag back to 0 on the same row.
        rig.waitUntil { rig.rows("items").single { it.optString("id") == "I0" }.optInt("is_lost_stolen") == 0 }
        rig.waitForText(rig.text(R.string.pos_no_lost_items))
        rig.click(rig.text(R.string.pos_tab_new_sale))
        // Once recovered, the item is for sale again on the New Sale tab.
        rig.waitForText("Box 0")
    }
}
