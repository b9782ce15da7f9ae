package com.melnovo.rs.operations.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPosImage(
    context: Context,
    uriStr: String,
    bitmapState: MutableState<Bitmap?>,
    isLoadingState: MutableState<Boolean>
) {
    try {
        val cacheDir = File(context.filesDir, "offline_item_images")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // The file name comes from the string's hashCode, so two different URIs with equal hashes
        // would share one cache file.
        val cacheFile = File(cacheDir, "pos_cache_${uriStr.hashCode()}.jpg")

        // Check persistent local disk cache first
        var bitmap = if (cacheFile.exists()) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)
        } else null

        // A cached file already holds the rotated image, so only freshly fetched bitmaps are
        // rotated below; rotating a cached one again would turn it 180 degrees.
        if (bitmap == null) {
            bitmap = when {
                uriStr.startsWith("http") -> {
                    val url = URL(uriStr)
                    val connection = url.openConnection()
                    // Both timeouts are in milliseconds, so connecting and reading each wait at
                    // most 5 seconds before throwing into the catch below.
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    val inputStream: InputStream = connection.inputStream
                    inputStream.use { BitmapFactory.decodeStream(it) }
                }
                uriStr.startsWith("file://") -> {
                    BitmapFactory.decodeFile(Uri.parse(uriStr).path)
                }
                else -> {
                    val inputStream = context.contentResolver.openInputStream(Uri.parse(uriStr))
                    inputStream?.use { BitmapFactory.decodeStream(it) }
                }
            }

            // Rotate by 90 degrees and save the result to the disk cache
            bitmap?.let { bmp ->
                val matrix = Matrix()
                matrix.postRotate(90f)
                val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
                FileOutputStream(cacheFile).use { out ->
                    rotated.compress(Bitmap.CompressFormat.JPEG, 80, out)
                }
                bitmap = rotated
            }
        }

        // A null bitmap, from undecodable data or a content URI that yields no stream, still
        // clears the loading flag but leaves bitmapState unchanged.
        bitmap?.let {
            // Store in the in-memory image cache
            PosImageMemoryCache.set(uriStr, it)

            withContext(Dispatchers.Main) {
                bitmapState.value = it
                isLoadingState.value = false
            }
        } ?: run {
            withContext(Dispatchers.Main) {
                isLoadingState.value = false
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            isLoadingState.value = false
        }
    }
}
