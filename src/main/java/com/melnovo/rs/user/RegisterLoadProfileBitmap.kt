/*
 * Decodes an image from a content URI, then sets the Compose state on the main thread.
 */
package com.melnovo.rs.user

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadProfileBitmap(context: Context, uri: Uri, profileBitmap: MutableState<Bitmap?>) {
    try {
        // A null stream or an undecodable image leaves bmp null, which still overwrites the state.
        val bmp = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        withContext(Dispatchers.Main) { profileBitmap.value = bmp }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
