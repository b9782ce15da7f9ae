/*
 * Shows a short toast with the localized error-saving-image message; run does no suspending work
 * of its own.
 */
package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import com.melnovo.rs.R

/**
 * Toast when saving the image fails.
 */
internal class SaveImageErrorToast(
    private val context: Context,
) {
    suspend fun run() {
        Toast.makeText(
            context,
            context.getString(R.string.error_saving_image),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
