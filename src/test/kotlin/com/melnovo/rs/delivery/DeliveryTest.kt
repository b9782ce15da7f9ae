/*
 * Runs the delivery screen against ShipmentsRig with one seeded shipment, S1, and two items. The
 * first test scans both items by typed barcode, attaches two photos through the picker, signs and
 * completes the delivery. The second reports items missing, approves one request and lets another
 * go unanswered until it expires. Steps are confirmed on stored rows, on toasts and on a Firestore
 * request document. The compose main clock is advanced where the screen waits on time.
 */
package com.melnovo.rs.delivery

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.google.firebase.firestore.FirebaseFirestore
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.shipments.ShipmentsRig
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    /**
     * Writes a 60 by 40 PNG to the cache directory, so that rig.pickImage hands the screen a real
     * image file.
     */
    private fun photo(name: String) = File(rig.context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun scan(code: String) {
        // The code is typed into the barcode field and sent with the scan button, with no camera
        // involved.
        compose.onNodeWithText(rig.text(R.string.barcode_caps)).performTextInput(code)
        rig.click(rig.text(R.string.req_scan))
    }

    @Test
    fun itemsAreScannedPhotographedSignedAndTheDeliveryCompleted() {
        rig.seed(items = 2)
        compose.runOnUiThread { rig.nav.navigate(Screen.Delivery.route) }
        rig.click("S1")
        // A code of no item of this shipment is refused.
        scan("999")
        // The unknown code only raises a toast; the wait below still finds exactly I0 and I1 among
        // the scanned items.
        assertEquals(rig.text(R.string.unknown_item), ShadowToast.getTextOfLatestToast())
        // These two codes belong to the seeded items, which are stored as I0 and I1 in
        // scanned_items.
        scan("100000000001")
        scan("100000000002")
        // scanned_items is one comma-separated string; comparing it as a set ignores scan order.
        rig.waitUntil { rig.rows("shipments").single().optString("scanned_items").split(",").toSet() == setOf("I0", "I1") }

        listOf("id.png", "items.png").forEachIndexed { i, name ->
            compose.onAllNodesWithText(rig.text(R.string.take_photo))[i].performScrollTo().performClick()
            rig.click(rig.text(R.string.action_choose_photo))
            rig.pickImage(photo(name))
        }
        // One swipe across the signature pad is enough for a signature_url to be stored.
        compose.onNodeWithTag("signature").performScrollTo().performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 80f)) }
        compose.onNodeWithText(rig.text(R.string.complete_delivery)).performScrollTo().performClick()
        rig.waitUntil { rig.rows("shipments").single().optInt("is_delivered") == 1 }
        val delivered = rig.rows("shipments").single()
        // All three images, the ID, the items photo and the signature, are stored as URLs
        // containing "/files/".
        assertTrue(listOf("delivery_id_url", "items_photo_url", "signature_url").all { delivered.optString(it).contains("/files/") })
        compose.mainClock.advanceTimeBy(2_000)
        rig.waitUntil { ShadowToast.getTextOfLatestToast() == rig.text(R.string.toast_delivery_completed) }
    }

    @Test
    fun aMissingItemIsApprovedByTheManagerAndAnUnansweredRequestExpires() {
        rig.seed(items = 2)
        compose.runOnUiThread { rig.nav.navigate(Screen.Delivery.route) }
        rig.click("S1")
        // The admin is the driver here and the manager too, so the request pops up on this screen.
        compose.onAllNodesWithText(rig.text(R.string.report_missing))[0].performClick()
        rig.waitForText(rig.text(R.string.action_approve))
        rig.click(rig.text(R.string.action_approve))
        rig.waitForText(rig.text(R.string.missing_approved))
        // The list's order is the bridge's, so the other item is told by its row.
        rig.waitUntil { rig.rows("items").count { it.optInt("is_lost_stolen") == 1 } == 1 }
        val other = rig.rows("items").single { it.optInt("is_lost_stolen") == 0 }
        // Opened again, the delivery still counts the item stored as lost as missing.
        compose.runOnUiThread { rig.nav.popBackStack() }
        rig.click("S1")
        rig.waitForText(rig.text(R.string.missing_approved))

        // The one report button left belongs to the other item, so this request is for "other".
        rig.click(rig.text(R.string.report_missing))
        rig.waitForText(rig.text(R.string.action_approve))
        // 61 seconds of compose clock pass with no answer, and the request expires within that
        // time.
        compose.mainClock.advanceTimeBy(61_000)
        rig.waitUntil { ShadowToast.getTextOfLatestToast() == rig.text(R.string.toast_request_expired, other.optString("name")) }
        // The request document id is the shipment id and the item id joined by an underscore.
        val request = FirebaseFirestore.getInstance().collection("missing_requests").document("S1_${other.optString("id")}").get().result
        assertEquals("EXPIRED", request.getString("status"))
        // Once the request has expired, the approve prompt leaves the screen.
        rig.waitUntil { compose.onAllNodesWithText(rig.text(R.string.action_approve)).fetchSemanticsNodes().isEmpty() }
    }
}
