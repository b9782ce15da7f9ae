/*
 * Feeds drag gestures into a SignatureState as a pointer-input block. The drag's start point opens
 * a path, and each later absolute pointer position extends it; the drag delta is ignored.
 */
package com.melnovo.rs.operations.payroll

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

class SignatureDragHandler(private val signatureState: SignatureState) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) = with(scope) {
        detectDragGestures(
            onDragStart = { offset -> signatureState.startPath(offset.x, offset.y) },
            onDrag = { change, _ ->
                signatureState.addToPath(change.position.x, change.position.y)
            }
        )
    }
}
