/*
 * Lets a tap anywhere in the pointer area close the expanded image by setting its URI state to
 * null.
 */
package com.melnovo.rs.delivery

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.dismissExpandedImageOnTap(
    expandedImageUri: MutableState<String?>
) {
    detectTapGestures(onTap = { expandedImageUri.value = null })
}
