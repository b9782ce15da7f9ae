/*
 * Saves an item's image to the gallery, then shows a short toast on the main thread after saving
 * returns.
 */
package unnamed

import android.content.Context
import android.widget.Toast

import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveImageAndNotify(context: Context, item: QuoteItem) {
    // Requires a non-null imageUri; otherwise !! throws before anything is saved.
    val imageUri = item.imageUri!!
    saveImageToGallery(context, imageUri)
    withContext(Dispatchers.Main) {
        Toast.makeText(context, context.getString(R.string.image_saved_to_gallery), Toast.LENGTH_SHORT).show()
    }
}
