/*
 * Sends an existing report PDF file to the Android print framework as a named job, handing the
 * file to ReportFilePrintAdapter and requesting A4 colour output as the default attributes.
 */
package com.melnovo.rs.reports

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import java.io.File

fun printReportPdf(
    context: Context,
    pdfFile: File,
    jobName: String
) {
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    val attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build()
    printManager.print(
        jobName,
        ReportFilePrintAdapter(pdfFile),
        attributes
    )
}
