/*
 * Holds bitmaps in process memory, keyed by uri string, with no removal.
 */
package com.melnovo.rs.delivery

import android.graphics.Bitmap

object DeliveryImageCache {
    private val cache = mutableMapOf<String, Bitmap>()

    fun get(uri: String): Bitmap? = cache[uri]

    fun put(uri: String, bitmap: Bitmap) {
        // Bitmaps with a non-positive dimension are silently skipped; repeated uris overwrite.
        if (bitmap.width <= 0 || bitmap.height <= 0) return
        cache[uri] = bitmap
    }
}
