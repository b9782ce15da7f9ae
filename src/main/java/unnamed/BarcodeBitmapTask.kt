/*
 * Draws a barcode string as a Code 128 image with ZXing and publishes the bitmap through
 * setBarcodeBitmap.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.MutableState
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

internal class BarcodeBitmapTask(
    private val barcode: String,
    private val bitmap: MutableState<Bitmap?>,
) {
    suspend operator fun invoke() {
        try {
            val writer = MultiFormatWriter()
            // The loops read the matrix's own width and height instead of assuming 600 by 200.
            val bitMatrix = writer.encode(barcode, BarcodeFormat.CODE_128, 600, 200)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 has no alpha channel, which is enough for a pure black and white image.
            val bmp = createBitmap(width, height, Bitmap.Config.RGB_565)

            // Black for set modules, white for the rest
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp[x, y] = if (bitMatrix[x, y]) {

                        Color.BLACK

                    } else {

                        Color.WHITE

                    }
                }
            }
            setBarcodeBitmap(bitmap, bmp)
        } catch (e: Exception) {
            // Any encoding failure is only logged, and setBarcodeBitmap is not called, so the
            // bitmap state keeps its previous value.
            e.printStackTrace()
        }
    }
}
