package com.melnovo.rs.operations.payroll

import android.graphics.Bitmap

// In-memory bitmap cache keyed by image URL; empty bitmaps are not stored
object PayrollImageCache {
    private val memoryCache = mutableMapOf<String, Bitmap>()
    fun get(url: String): Bitmap? = memoryCache[url]
    fun put(url: String, bitmap: Bitmap) { 
        // A later put for the same URL replaces the stored bitmap.
        if (bitmap.width > 0 && bitmap.height > 0) memoryCache[url] = bitmap 
    }
}
