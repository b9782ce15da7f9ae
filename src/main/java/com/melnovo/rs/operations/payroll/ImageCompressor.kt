/*
 * Turns a file into a Uri and passes it to ImageOptimizer.compressAndResizeImage, returning that
 * File or null.
 */
package com.melnovo.rs.operations.payroll

import android.content.Context
import android.net.Uri

import com.melnovo.rs.ImageOptimizer

import java.io.File

class ImageCompressor(private val context: Context, private val tempFile: File) {
    fun compress(): File? {
        val uri = Uri.fromFile(tempFile)
        return ImageOptimizer.compressAndResizeImage(context, uri)
    }
}
