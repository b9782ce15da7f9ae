/*
 * Hands a finished PDF file to Android's print framework unchanged. onLayout describes it as a
 * single document named after the file, and onWrite copies the file's bytes into the destination
 * the framework supplies. The file is never laid out again for the chosen paper, so its own pages
 * are what get printed.
 */
package com.melnovo.rs.reports

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileOutputStream

/** Hands an already written PDF file to the print framework as it is. */
class ReportFilePrintAdapter(private val pdfFile: File) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // A cancelled layout is reported at once, and no document info is built.
        if (cancellationSignal?.isCanceled == true) return callback.onLayoutCancelled()
        val info = PrintDocumentInfo.Builder(pdfFile.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        // The flag tells the framework whether the layout changed; it is true whenever the new
        // attributes differ from the old ones.
        callback.onLayoutFinished(info, newAttributes != oldAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        try {
            pdfFile.inputStream().use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
            // The whole file is copied whatever ranges were requested, so ALL_PAGES is reported.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // A read or write error fails the job with the exception's message.
            callback.onWriteFailed(e.message)
        }
    }
}
