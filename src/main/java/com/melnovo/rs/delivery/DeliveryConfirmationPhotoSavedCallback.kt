/*
 * Adapts CameraX's image-saved callback so that a successful save hands the target file's Uri to
 * the caller and a failed save shows a short toast instead.
 */
package com.melnovo.rs.delivery

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import com.melnovo.rs.R

import java.io.File

class DeliveryConfirmationPhotoSavedCallback internal constructor(
    private val onCaptureSuccess: (Uri) -> Unit,
    private val photoFile: File,
    private val context: Context
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // The Uri comes from the file given at construction, not from output.
        onCaptureSuccess(Uri.fromFile(photoFile))
    }

    override fun onError(exc: ImageCaptureException) {
        // A null exception message fills the string's placeholder with empty text.
        Toast.makeText(
            context,
            context.getString(R.string.toast_capture_failed, exc.message ?: ""),
            Toast.LENGTH_SHORT
        ).show()
    }
}
