/*
 * Receives the result of a CameraX still capture. On success it switches the torch off, clears the
 * flash flag and passes the caller a file Uri. On failure it forwards the exception.
 */
package unnamed

import android.net.Uri

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState

import java.io.File

class CameraCaptureCallback(
    private val photoFile: File,
    private val onImageCaptured: (Uri) -> Unit,
    private val cameraState: MutableState<androidx.camera.core.Camera?>,
    private val isFlashOn: MutableState<Boolean>,
    private val onErrorCallback: (Exception) -> Unit
) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // Turn off flash after taking photo
        cameraState.value?.cameraControl?.enableTorch(false)
        isFlashOn.value = false

        // The Uri is built from photoFile, not from the output results passed in.
        onImageCaptured(Uri.fromFile(photoFile))
    }

    override fun onError(exc: ImageCaptureException) {
        onErrorCallback(exc)
    }
}
