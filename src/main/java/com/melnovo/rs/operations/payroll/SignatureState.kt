package com.melnovo.rs.operations.payroll

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Path

/**
 * Only currentPath is Compose state, so changing paths alone does not trigger recomposition.
 */
class SignatureState {
    val paths = mutableListOf<Path>()
    var currentPath by mutableStateOf(Path())

    fun startPath(x: Float, y: Float) {
        // The finished stroke is kept, so a signature of several strokes is drawn and saved whole.
        if (!currentPath.isEmpty) paths.add(currentPath)
        val newPath = Path()
        newPath.moveTo(x, y)
        currentPath = newPath
    }

    fun addToPath(x: Float, y: Float) {
        currentPath.lineTo(x, y)
        // Force recomposition by creating a new instance of Path
        val pathToSave = currentPath
        // Each new point copies the whole stroke into a fresh Path, so the state sees a new
        // instance.
        currentPath = Path()
        currentPath.addPath(pathToSave)
    }

    // Convert Compose Path to Android Bitmap
    fun getBitmap(width: Int, height: Int): Bitmap? {
        // Null means nothing has been drawn yet.
        if (paths.isEmpty() && currentPath.isEmpty) return null
        
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A new ARGB_8888 bitmap starts transparent, so white gives the strokes a solid
        // background.
        canvas.drawColor(Color.WHITE)
        
        val paint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 5f
            isAntiAlias = true
        }

        // Combine all completed paths and the current one
        (paths + currentPath).forEach { composePath ->
            // Access the underlying android.graphics.Path
            val androidPath = composePath as? AndroidPath
                ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
            
            canvas.drawPath(androidPath.internalPath, paint)
        }
        
        return bitmap
    }
}
