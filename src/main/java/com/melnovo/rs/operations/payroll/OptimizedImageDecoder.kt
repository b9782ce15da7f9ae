/*
 * Decodes the file at this path into a Bitmap; BitmapFactory gives null when decoding fails.
 */
package com.melnovo.rs.operations.payroll

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

class OptimizedImageDecoder(private val optimizedFile: File) {
    fun decode(): Bitmap? {
        return BitmapFactory.decodeFile(optimizedFile.absolutePath)
    }
}
