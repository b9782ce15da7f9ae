package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import com.melnovo.rs.R

/**
 * Toast when the gallery entry for the image can't be created.
 */
internal class GalleryEntryFailedToast(
    private val context: Context,
) {
    suspend fun run() {
        // Toast requires a Looper thread; call from the main dispatcher.
        Toast.makeText(
            context,
            context.getString(R.string.failed_to_create_gallery_entry),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
