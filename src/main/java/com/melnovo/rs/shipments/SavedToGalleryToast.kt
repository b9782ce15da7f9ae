package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import com.melnovo.rs.R

/**
 * Confirmation after the image is saved to the gallery.
 */
internal class SavedToGalleryToast(
    private val context: Context,
) {
    suspend fun run() {
        // Must run on the main thread; nothing here actually suspends.
        Toast.makeText(
            context,
            context.getString(R.string.saved_to_gallery),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
