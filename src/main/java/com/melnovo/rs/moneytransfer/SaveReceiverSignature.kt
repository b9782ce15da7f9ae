package com.melnovo.rs.moneytransfer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import java.io.File

/**
 * Draws the receiver's strokes, in pad coordinates, black on white at the pad's size and writes
 * them as a PNG in the cache. Null when nothing was signed or the pad has no size yet.
 */
internal fun saveReceiverSignature(
    context: Context,
    strokes: List<List<Offset>>,
    viewportSize: IntSize,
    transactionId: String
): String? {
    if (strokes.none { it.isNotEmpty() } || viewportSize.width <= 0 || viewportSize.height <= 0) return null
    val bitmap = Bitmap.createBitmap(viewportSize.width, viewportSize.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    strokes.filter { it.isNotEmpty() }.forEach { stroke ->
        val path = android.graphics.Path().apply {
            moveTo(stroke.first().x, stroke.first().y)
            // A single point still leaves a dot.
            if (stroke.size == 1) lineTo(stroke.first().x + 0.1f, stroke.first().y + 0.1f)
            stroke.drop(1).forEach { lineTo(it.x, it.y) }
        }
        canvas.drawPath(path, paint)
    }
    val file = File(context.cacheDir, "transfer_signature_${transactionId.replace(Regex("[^A-Za-z0-9_-]"), "_")}.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    bitmap.recycle()
    return Uri.fromFile(file).toString()
}
