/*
 * Drives the scanner screen inside the app frame that the rig builds. A CODE_128 label for a
 * seeded item's barcode is drawn into a PNG and returned as the picked photo, and that photo must
 * open the matching item. A typed code that matches no item must be reported as unknown.
 */
package com.melnovo.rs.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.shipments.ShipmentsRig
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    @Test
    fun aPhotographedBarcodeOpensItsItemAndAnUnknownCodeSaysSo() {
        // Seeding two items gives barcodes 100000000001 and 100000000002, named Box 0 and Box 1,
        // so the code encoded below belongs to Box 1.
        rig.seed(items = 2)
        // A photo of the second item's label (a picked image stands for the camera's).
        val matrix = MultiFormatWriter().encode("100000000002", BarcodeFormat.CODE_128, 400, 120)
        // The bitmap is 40 pixels wider than the bars, and each bar is shifted 20 pixels right,
        // which leaves a white margin on both sides of the code.
        val label = Bitmap.createBitmap(matrix.width + 40, matrix.height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) if (matrix[x, y]) setPixel(x + 20, y, Color.BLACK)
        }
        val photo = File(rig.context.cacheDir, "label.png").apply { outputStream().use { label.compress(Bitmap.CompressFormat.PNG, 100, it) } }

        compose.runOnUiThread { rig.nav.navigate(Screen.Scanner.route) }
        rig.click(rig.text(R.string.take_photo))
        rig.click(rig.text(R.string.action_choose_photo))
        rig.pickImage(photo)
        rig.waitForText("Box 1")
        rig.waitForText(rig.text(R.string.shipment_id_format, "S1"))

        // Going back from the item returns to the scanner, where a code can be typed instead; 999
        // matches neither seeded barcode.
        compose.runOnUiThread { rig.nav.popBackStack() }
        compose.onNodeWithText(rig.text(R.string.barcode_caps)).performTextInput("999")
        rig.click(rig.text(R.string.details))
        rig.waitForText(rig.text(R.string.unknown_item))
    }
}
