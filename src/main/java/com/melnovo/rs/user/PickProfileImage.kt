/*
 * Decodes the image behind a content URI and shows it locally right away. It then uploads it
 * through the repository and reports the result with a toast. Decoding runs in the caller's
 * coroutine context, while the state changes and the upload call run on the main dispatcher. A
 * failed decode is only logged, and an exception is logged and resets the uploading flag.
 */
package com.melnovo.rs.user

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickProfileImage(
    context: Context,
    uri: Uri,
    repository: ShippingRepository,
    localImageBitmap: MutableState<Bitmap?>,
    isUploading: MutableState<Boolean>
) {
    try {
        Log.d("PGC_DEBUG", "ProfileScreen: Opening input stream...")
        val inputStream = context.contentResolver.openInputStream(uri)
        // decodeStream returns null for data it cannot decode and for a null stream, so both cases
        // reach the else branch below.
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream?.close()
        
        if (bitmap != null) {
            Log.d("PGC_DEBUG", "ProfileScreen: Bitmap decoded. Size: ${bitmap.width}x${bitmap.height}, Bytes: ${bitmap.byteCount}")
            
            // UI state updates and the upload result handling run on the main thread
            withContext(Dispatchers.Main) {
                localImageBitmap.value = bitmap
                isUploading.value = true
                
                Log.d("PGC_DEBUG", "ProfileScreen: calling repository.updateProfileImage()...")
                // The upload is awaited inside the main-dispatcher block, so the flag reset and
                // toast follow its result.
                val success = repository.updateProfileImage(bitmap)
                Log.d("PGC_DEBUG", "ProfileScreen: Repository returned success = $success")
                
                isUploading.value = false
                
                if (success) {
                    Toast.makeText(context, context.getString(R.string.profile_picture_updated), Toast.LENGTH_SHORT).show()
                } else {
                    Log.e("PGC_DEBUG", "ProfileScreen: Upload failed (Repo returned false)")
                    Toast.makeText(context, context.getString(R.string.failed_to_update_profile_picture), Toast.LENGTH_LONG).show()
                }
            }
        } else {
            Log.e("PGC_DEBUG", "ProfileScreen: Failed to decode Bitmap (bmp is null)")
        }
    } catch (e: Exception) {
        Log.e("PGC_DEBUG", "ProfileScreen: EXCEPTION during image processing", e)
        e.printStackTrace()
        // An exception thrown after the flag was set to true would otherwise leave it set, so it
        // is reset here on main.
        withContext(Dispatchers.Main) { isUploading.value = false }
    }
}
