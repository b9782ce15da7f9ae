package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadBitmap(
    uriStr: String,
    context: Context,
    bitmapState: MutableState<Bitmap?>,
    isLoadingState: MutableState<Boolean>
) {
    try {
        // The "http" prefix also matches https. Every other scheme falls through to the content
        // resolver.
        val bitmap = if (uriStr.startsWith("http")) {
            val url = java.net.URL(uriStr)
            val connection = url.openConnection()
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doInput = true
            connection.connect()
            val inputStream = connection.getInputStream()
            val bmp = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            bmp
        } else if (uriStr.startsWith("file://")) {
            BitmapFactory.decodeFile(Uri.parse(uriStr).path)
        } else {
            val inputStream = context.contentResolver.openInputStream(Uri.parse(uriStr))
            val bmp = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            bmp
        }

        // A null decode result is not cached, but it is still published, so loading ends with no
        // bitmap.
        if (bitmap != null) {
            ImageCache.put(uriStr, bitmap)
        }

        withContext(Dispatchers.Main) {
            bitmapState.value = bitmap
            isLoadingState.value = false
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            isLoadingState.value = false
        }
    }
}
