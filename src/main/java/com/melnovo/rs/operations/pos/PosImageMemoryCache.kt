package com.melnovo.rs.operations.pos

import android.graphics.Bitmap

// In-memory cache of image Bitmaps keyed by string
object PosImageMemoryCache {
    /**
     * Entries are never removed; set replaces any bitmap already stored under the key.
     */
    private val cache = mutableMapOf<String, Bitmap>()
    fun get(key: String) = cache[key]
    fun set(key: String, bitmap: Bitmap) { cache[key] = bitmap }
}
