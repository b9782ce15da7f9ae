/*
 * Shows a toast, runs optimizeImage on the IO dispatcher, stores the resulting URI in the
 * captured-image state and closes the camera.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun optimizeCapturedImage(
    context: Context,
    msgOptimizing: String,
    uri: String,
    capturedImageUri: MutableState<String>,
    showCamera: MutableState<Boolean>
) {
    Toast.makeText(context, msgOptimizing, Toast.LENGTH_SHORT).show()
    // Only the optimization leaves the caller's dispatcher; the state writes below run back on the
    // caller's context.
    val compressedFile = withContext(Dispatchers.IO) { optimizeImage(context, uri) }
    // Fall back to the original URI when optimization produced no file
    capturedImageUri.value = compressedFile?.let { Uri.fromFile(it).toString() } ?: uri
    showCamera.value = false
}
