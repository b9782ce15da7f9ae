package com.melnovo.rs.letter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/** Writes a captured letter into a one-page PDF in the cache and shares it. */
object PdfExportUtils {
    /** The page takes the bitmap's size; null when the file cannot be written. */
    fun generatePdfFromBitmap(context: Context, bitmap: Bitmap, fileName: String): File? {
        val document = PdfDocument()
        return try {
            val page = document.startPage(PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create())
            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
            document.finishPage(page)
            File(context.cacheDir, "$fileName.pdf").also { file -> file.outputStream().use { document.writeTo(it) } }
        } catch (e: Exception) {
            Log.e("PGC_LETTERS", "Failed to write $fileName.pdf", e)
            null
        } finally {
            document.close()
        }
    }

    fun sharePdf(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, file.name))
    }
}

object LetterPdfViewer {
    /** Opens the uploaded PDF of a letter in a viewer (a toast while it has no URL yet). */
    fun viewPdf(context: Context, letter: GeneratedLetter) = OpenPdfAction(letter, context).invoke()
}
