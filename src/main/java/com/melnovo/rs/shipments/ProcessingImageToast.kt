package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import com.melnovo.rs.R

/**
 * Short toast shown while a PDF is being saved as an image.
 */
internal class ProcessingImageToast(
    private val context: Context,
) {
    suspend fun run() {
        // Toast needs a Looper thread, so run this from the main dispatcher.
        Toast.makeText(
            context,
            context.getString(R.string.processing_image),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
