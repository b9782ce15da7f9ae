/*
 * Writes a bitmap to a file as PNG and returns Bitmap.compress's success flag; PNG ignores the
 * quality value.
 */
package com.melnovo.rs.operations.payroll

import android.graphics.Bitmap

import java.io.File

class SignatureFileWriter(private val tempFile: File, private val bitmap: Bitmap) {
    fun write(): Boolean {
        return tempFile.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }
}
