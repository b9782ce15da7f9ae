/*
 * Finishes a delivery by rendering the drawn signature to a white 800x400 PNG in the cache
 * directory, passing it to the repository with the two photo URIs and then clearing the shipment's
 * scanned items. The completing flag is reset whether or not the repository calls succeed. The
 * completed toast shows only when they succeed, because an exception skips past it after the
 * finally block.
 */
package com.melnovo.rs.delivery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath

import com.melnovo.rs.ImageOptimizer
import com.melnovo.rs.Shipment
import com.melnovo.rs.shipments.ShippingRepository

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun completeDelivery(
    context: Context,
    toastUploading: String,
    repository: ShippingRepository,
    shipment: Shipment,
    toastCompleted: String,
    signaturePath: Path,
    receiverIdPhotoUri: MutableState<String?>,
    itemsPhotoUri: MutableState<String?>,
    isCompletingDelivery: MutableState<Boolean>
) {
    Toast.makeText(context, toastUploading, Toast.LENGTH_SHORT).show()

    // Render the signature path to an image file
    val signatureUri = withContext(Dispatchers.IO) {
        val signatureWidth = 800
        val signatureHeight = 400
        val signatureBitmap = Bitmap.createBitmap(signatureWidth, signatureHeight, Bitmap.Config.ARGB_8888)
        val signatureCanvas = Canvas(signatureBitmap)
        signatureCanvas.drawColor(android.graphics.Color.WHITE)

        val paint = android.graphics.Paint().apply {
            color = android.graphics.Color.BLACK
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = 8f
            isAntiAlias = true
            strokeJoin = android.graphics.Paint.Join.ROUND
            strokeCap = android.graphics.Paint.Cap.ROUND
        }

        // Path coordinates are drawn unscaled, so strokes outside the 800x400 area are clipped.
        signatureCanvas.drawPath(signaturePath.asAndroidPath(), paint)

        // The millisecond timestamp keeps repeated signatures from overwriting each other's files.
        val rawSigFile = File(context.cacheDir, "raw_sig_${System.currentTimeMillis()}.png")
        FileOutputStream(rawSigFile).use { out ->
            signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        val optimizedSigFile = ImageOptimizer.compressAndResizeImage(context, Uri.fromFile(rawSigFile))
        // Falls back to the raw PNG when the optimizer returns null.
        Uri.fromFile(optimizedSigFile ?: rawSigFile).toString()
    }

    try {
        // A missing photo is sent as an empty string, never as null.
        repository.completeShipmentDelivery(
            shipment.id,
            receiverIdPhotoUri.value ?: "",
            itemsPhotoUri.value ?: "",
            signatureUri
        )

        // Clear scanned items
        repository.syncScannedItems(shipment.id, emptySet())

        // Keeps the flag set for 1.5 s after the calls succeed before the finally block clears it.
        delay(1500)
    } finally {
        // Reset on a failure too, so the delivery can be completed again.
        isCompletingDelivery.value = false
    }
    Toast.makeText(context, toastCompleted, Toast.LENGTH_LONG).show()
}
