/*
 * Builds a CameraX save callback that passes the saved photo on as a file URI string when saving
 * succeeds. On failure it shows a short toast with the given message and logs the exception.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

fun ImageSaveCallback(
    onImageCaptured: (String) -> Unit,
    file: File,
    context: Context,
    msgImgFailed: String
): ImageCapture.OnImageSavedCallback {
    return object : ImageCapture.OnImageSavedCallback {

        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            // The URI comes from the file passed in here, not from outputFileResults, so the
            // caller must pass the same file the capture writes to.
            onImageCaptured(Uri.fromFile(file).toString())
        }

        override fun onError(exception: ImageCaptureException) {
            Toast.makeText(
                context,
                msgImgFailed,
                Toast.LENGTH_SHORT
            ).show()

            Log.e("CameraX", "Capture failed", exception)
        }
    }
}
