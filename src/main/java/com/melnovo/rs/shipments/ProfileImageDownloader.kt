package com.melnovo.rs.shipments

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Downloads an image from a URL string and saves it locally to the application cache,
 * returning the resulting local [File] reference.
 */
internal class ProfileImageDownloader(
    private val urlStr: String,
    private val repository: ShippingRepository
) : suspend () -> File? {
    override suspend fun invoke(): File? {
        return try {
            // The same URL string always maps to the same file name.
            val fileName = "cached_${urlStr.hashCode()}.jpg"
            val file = File(repository.profileImageCacheDir, fileName)
            // A cached file is reused without checking whether the remote image changed.
            if (file.exists()) return file

            val url = URL(urlStr)
            val connection = url.openConnection()
            connection.connect()
            // A copy cut short leaves no file behind, so the next call downloads again.
            try {
                connection.getInputStream().use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            } catch (e: Exception) {
                file.delete()
                throw e
            }
            file
        } catch (e: Exception) {
            Log.e("PGC_IMG", "Failed to download profile image", e)
            null
        }
    }
}
