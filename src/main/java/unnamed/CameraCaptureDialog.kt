package unnamed

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.melnovo.rs.R
import java.io.File

/**
 * Takes a photo with the back camera into the cache, or lets the user pick an image instead; the
 * capture is reported through the callback that [callback] makes for the target file.
 */
@Composable
fun CameraCaptureDialog(
    callback: (File, (Uri) -> Unit, MutableState<Camera?>, MutableState<Boolean>) -> ImageCapture.OnImageSavedCallback,
    onImageCaptured: (Uri) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val isFlashOn = remember { mutableStateOf(false) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onImageCaptured) }
    DisposableEffect(Unit) {
        // Without a camera (no CameraX implementation) only the picker is left.
        val cameraProviderFuture = try {
            ProcessCameraProvider.getInstance(context)
        } catch (e: IllegalStateException) {
            Toast.makeText(context, context.getString(R.string.toast_capture_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
            return@DisposableEffect onDispose { }
        }
        cameraProviderFuture.addListener({
            try {
                cameraState.value = cameraProviderFuture.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, imageCapture)
            } catch (e: Exception) {
                Toast.makeText(context, context.getString(R.string.toast_capture_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(context))
        CameraProviderDisposable(cameraProviderFuture, cameraState)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val file = File(context.cacheDir, "capture_${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(context),
                    callback(file, onImageCaptured, cameraState, isFlashOn))
            }, enabled = cameraState.value != null) { Text(stringResource(R.string.take_photo)) }
        },
        dismissButton = { TextButton(onClick = { picker.launch("image/*") }) { Text(stringResource(R.string.action_choose_photo)) } }
    )
}
