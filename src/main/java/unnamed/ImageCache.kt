package unnamed

import android.graphics.Bitmap

object ImageCache {
  private val cache = mutableMapOf<String, Bitmap>()
  
  fun get(uri: String): Bitmap? = cache[uri]
  
  fun put(uri: String, bitmap: Bitmap) {
    // Bitmaps with zero width or height are not stored, so any earlier entry for that uri stays.
    if (bitmap.width > 0 && bitmap.height > 0) {
      cache[uri] = bitmap
    }
  }
}
