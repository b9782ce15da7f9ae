/*
 * Walks an item through its life on the items list of seeded shipment S1. A quantity entered in
 * the add dialog turns into that many stored items, each with its own 12-digit barcode. One item
 * is then renamed, given a photo, copied to the gallery and deleted. Each step is checked against
 * the bridge's items table, read back through the rig, and the checks poll with waitUntil because
 * the writes finish asynchronously.
 */
package com.melnovo.rs.unnamed

import android.content.ContentUris
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.shipments.ShipmentsRig
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemsListScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    @Test
    fun aQuantityBecomesItemsWithOwnBarcodesThatAreEditedPhotographedSavedAndDeleted() {
        // Seeding with no items stores only the customer, carrier and shipment, so every items row
        // below comes from this screen.
        rig.seed()
        compose.runOnUiThread { rig.nav.navigate(Screen.ItemsList.createRoute("S1")) }
        compose.onNodeWithContentDescription(rig.text(R.string.add_item)).performClick()
        compose.onNodeWithText(rig.text(R.string.item_type_caps)).performTextInput("Box")
        // A quantity that is not a number cannot be saved.
        val save = compose.onNodeWithText(rig.text(R.string.btn_save))
        // The quantity field starts at 1 and is found by that text; once it holds x, it is found
        // as x.
        compose.onNodeWithText("1").performTextReplacement("x")
        save.assertIsNotEnabled()
        compose.onNodeWithText("x").performTextReplacement("3")
        save.assertIsEnabled().performClick()
        rig.waitUntil { rig.rows("items").size == 3 }
        val barcodes = rig.rows("items").map { it.optString("barcode") }
        // Three rows must carry three distinct barcodes: a quantity of 3 must not repeat a code,
        // and each code is twelve digits with no leading zero.
        assertEquals(3, barcodes.toSet().size)
        assertTrue(barcodes.all { it.matches(Regex("[1-9][0-9]{11}")) })

        rig.waitForText("Box")
        compose.onAllNodesWithText("Box")[0].performClick()
        rig.click(rig.text(R.string.action_edit))
        // The item name now appears in both the list row and the edit field; the last matching
        // node is taken to be the field.
        compose.onAllNodesWithText("Box").onLast().performTextReplacement("Big box")
        compose.onNodeWithText(rig.text(R.string.btn_save)).performClick()
        rig.waitUntil { rig.rows("items").count { it.optString("name") == "Big box" } == 1 }

        // The photo: the camera is a device, so a picked image stands for the capture.
        rig.click(rig.text(R.string.item_photo))
        rig.click(rig.text(R.string.action_choose_photo))
        val photo = File(rig.context.cacheDir, "box.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        rig.pickImage(photo)
        // The picked file lies in the cache directory, so an image_uri containing /files/ shows
        // that the renamed item's photo was stored under the app's files path.
        rig.waitUntil { rig.rows("items").any { it.optString("name") == "Big box" && it.optString("image_uri").contains("/files/") } }
        // Robolectric's fake MediaStore writes through a file descriptor that Java 17 will not close here; the first gallery entry is caught in a stream.
        val gallery = ByteArrayOutputStream()
        // Content URI id 1 is the first image the fake MediaStore inserts, so the gallery copy is
        // written into this buffer.
        shadowOf(compose.activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        compose.onNodeWithText(rig.text(R.string.saved_to_gallery)).performScrollTo().performClick()
        // The toast is posted to the main looper, which waitUntil alone does not run.
        rig.waitUntil { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == rig.text(R.string.image_saved_to_gallery) }
        // The gallery copy must match the picked PNG byte for byte, not be a re-encoded image.
        assertTrue(gallery.toByteArray().contentEquals(photo.readBytes()))

        compose.onNodeWithText(rig.text(R.string.action_delete)).performScrollTo().performClick()
        // Only the open item, Big box, is deleted; the two untouched Box items remain.
        rig.waitUntil { rig.rows("items").map { it.optString("name") } == listOf("Box", "Box") }
    }
}
