package com.melnovo.rs.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullScreenImageViewerPointerInput(private val scaleState: MutableState<Float>, private val offsetState: MutableState<Offset>) {
    /**
     * Handles pinch-zoom and pan gestures, keeping the scale between 1x and 5x
     * and the offset within the bounds of the zoomed image.
     */
    suspend fun PointerInputScope.invoke() {
        // Scale is clamped first so the pan bounds below use the new scale.
        detectTransformGestures { _, pan, zoom, _ ->
            scaleState.value = (scaleState.value * zoom).coerceIn(1f, 5f)
            
            // Zoom adds this much size beyond the viewport, e.g. 2x on 1000 px width gives 1000,
            // so maxX is 500.
            val extraWidth = (scaleState.value - 1) * size.width
            val extraHeight = (scaleState.value - 1) * size.height

            val maxX = (extraWidth / 2)
            val maxY = (extraHeight / 2)

            // Reclamped on every event, so zooming back to 1x forces the offset to zero.
            offsetState.value = Offset(
                x = (offsetState.value.x + pan.x * scaleState.value).coerceIn(-maxX, maxX),
                y = (offsetState.value.y + pan.y * scaleState.value).coerceIn(-maxY, maxY)
            )
        }
    }
}
