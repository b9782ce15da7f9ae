/*
 * Loads an image from a URL or content URI, caches each decoded bitmap under its source string,
 * and publishes it to Compose state. Reading runs on the caller's dispatcher; only the state
 * writes switch to Main.
 */
package com.melnovo.rs.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun loadScanImage(uriStr: String, context: android.content.Context, bitmapState: MutableState<android.graphics.Bitmap?>, isLoadingState: MutableState<Boolean>) {
    try {
        // Strings beginning "http", https included, go over the network; all others are parsed as
        // URIs for the content resolver.
        val bitmap = if (uriStr.startsWith("http")) {
            val url = java.net.URL(uriStr)
            val connection = url.openConnection()
            connection.doInput = true
            connection.connect()
            val input = connection.getInputStream()
            val bmp = android.graphics.BitmapFactory.decodeStream(input)
            input.close()
            bmp
        } else {
            val uri = android.net.Uri.parse(uriStr)
            val input = context.contentResolver.openInputStream(uri)
            val bmp = android.graphics.BitmapFactory.decodeStream(input)
            input?.close()
            bmp
        }
        if (bitmap != null) {
            unnamed.ImageCache.put(uriStr, bitmap)
        }
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            bitmapState.value = bitmap
            isLoadingState.value = false
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // On failure bitmapState keeps its old value; only the loading flag is cleared.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            isLoadingState.value = false
        }
    }
}
