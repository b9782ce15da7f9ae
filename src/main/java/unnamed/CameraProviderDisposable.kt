/*
 * A Compose effect cleanup that switches the torch off and unbinds all use cases from the camera
 * provider when the effect is disposed.
 */
package unnamed

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState

class CameraProviderDisposable(
    private val cameraProviderFuture: com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider>,
    private val cameraState: MutableState<androidx.camera.core.Camera?>
) : androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        cameraState.value?.cameraControl?.enableTorch(false)
        try {
            // get() blocks until the future completes, and any exception here is swallowed so
            // disposal does not propagate it.
            cameraProviderFuture.get().unbindAll()
        } catch (_: Exception) {
        }
    }
}
