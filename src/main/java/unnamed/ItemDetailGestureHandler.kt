/*
 * Handles pinch-zoom and pan in a pointer input scope by writing to shared scale and offset
 * states, which the caller reads.
 */
package unnamed

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class ItemDetailGestureHandler(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>
) {
    suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, 5f)
            if (scale.value > 1f) {
                offset.value += pan
            } else {
                offset.value = Offset.Zero
            }
        }
    }
}
