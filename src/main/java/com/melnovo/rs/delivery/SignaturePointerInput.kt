/*
 * Builds the signature path from raw pointer events using only the first pointer. A new press
 * starts a stroke, and a held pointer extends it with line segments. Each change bumps the update
 * counter so the drawing recomposes. The loop never exits by itself.
 */
package com.melnovo.rs.delivery

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.signaturePointerInput(
    signaturePath: Path,
    isSignatureEmpty: MutableState<Boolean>,
    signatureUpdateTrigger: MutableIntState
) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            event.changes.firstOrNull()?.let { change ->
                if (change.pressed && !change.previousPressed) {
                    signaturePath.moveTo(change.position.x, change.position.y)
                    // A 0.1-pixel segment makes a plain tap leave a visible dot, e.g. a press at
                    // (10,10) draws to (10.1,10.1).
                    signaturePath.lineTo(change.position.x + 0.1f, change.position.y + 0.1f)
                    isSignatureEmpty.value = false
                    signatureUpdateTrigger.intValue++
                    change.consume()
                } else if (change.pressed && change.previousPressed) {
                    signaturePath.lineTo(change.position.x, change.position.y)
                    signatureUpdateTrigger.intValue++
                    change.consume()
                }
            }
        }
    }
}
