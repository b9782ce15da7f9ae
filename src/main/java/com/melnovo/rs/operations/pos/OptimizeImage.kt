/*
 * Parses the captured URI string and returns whatever File, or null,
 * ImageOptimizer.compressAndResizeImage produces for it.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import android.net.Uri
import com.melnovo.rs.ImageOptimizer
import java.io.File

suspend fun optimizeImage(context: Context, capturedUri: String): File? {
    return ImageOptimizer.compressAndResizeImage(context, Uri.parse(capturedUri))
}
