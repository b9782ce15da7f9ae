/*
 * Builds a multi-page PDF cargo report from a ReportData and writes it to a file in the app's
 * cache directory. One generateReportPdf call holds local state that its nested helpers share: the
 * open page, the page number and a vertical cursor y. Before each block, ensure checks the
 * remaining space and may call newPage. newPage closes the previous page with a footer, starts the
 * next one, redraws the header and resets y. The body draws a summary box, a staff list and shaded
 * delivery rows, moving y down after each one. Finally the last page is finished, the document is
 * written and closed, and the file is returned.
 */
package com.melnovo.rs.reports

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.melnovo.rs.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReportPdfGenerator {
    fun generateReportPdf(
        context: Context,
        data: ReportData
    ): File {
        val document = PdfDocument()
        // A4 in PDF points; canvas coordinates start at the top-left and y grows downward.
        val pageWidth = 595
        val pageHeight = 842
        val margin = 42f
        val right = pageWidth - margin
        // Body content must stay above 790 so it clears the footer rule at 806 and the footer text
        // at 822.
        val bottomLimit = pageHeight - 52f
        val navy = Color.rgb(14, 14, 102)
        val orange = Color.rgb(224, 142, 46)
        val gray = Color.rgb(95, 103, 116)
        val border = Color.rgb(215, 219, 225)
        val regular = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // page is null between finishCurrentPage and the next newPage, and y is the baseline for
        // the next line of text.
        var page: PdfDocument.Page? = null
        var pageNumber = 0
        var y = 150f
        fun textPaint(
            size: Float,
            color: Int = Color.BLACK,
            isBold: Boolean = false,
            align: Paint.Align = Paint.Align.LEFT
        ) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = if (isBold) bold else regular
            textAlign = align
        }
        // Does nothing when no page is open, so a second call in a row has no effect.
        fun finishCurrentPage() {
            page?.let { p ->
                val canvas = p.canvas
                canvas.drawLine(margin, pageHeight - 36f, right, pageHeight - 36f, Paint().apply {
                    color = border
                    strokeWidth = 1f
                })
                canvas.drawText("Bluewater Freight • Cargo operations report", margin, pageHeight - 20f,
                    textPaint(7.5f, gray, isBold = false)
                )
                // pageNumber still belongs to this page, because newPage increments it only after
                // finishing the old page.
                canvas.drawText("Page $pageNumber", right, pageHeight - 20f,
                    textPaint(7.5f, gray, isBold = false, align = Paint.Align.RIGHT)
                )
                document.finishPage(p)
            }
            page = null
        }
        fun drawHeader(p: PdfDocument.Page) {
            val canvas = p.canvas
            canvas.drawRect(0f, 0f, pageWidth.toFloat(), 7f, Paint().apply {
                color = navy
            })
            // If decoding yields null or throws, the header falls back to a text title.
            val logo = try {
                BitmapFactory.decodeResource(context.resources, R.drawable.rapidservicelogo)
            } catch (_: Exception) {
                null
            }
            if (logo != null) {
                canvas.drawBitmap(logo, null, android.graphics.RectF(margin, 20f, margin + 130f, 66f),
                    Paint(Paint.ANTI_ALIAS_FLAG)
                )
            } else {
                canvas.drawText("Bluewater Freight", margin, 50f, textPaint(20f, navy, true))
            }
            canvas.drawText("CONTAINER, SHIPPING & DELIVERY REPORT", margin, 92f, textPaint(16f, navy, true))
            canvas.drawText(data.locationName, margin, 111f, textPaint(9f, gray, true))
            canvas.drawText("Period: ${data.periodLabel}", right, 92f, textPaint(9f, gray, true, Paint.Align.RIGHT))
            // The timestamp is taken on each page, so pages drawn in different minutes can show
            // different times.
            val generated = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(Date())
            canvas.drawText("Generated: $generated", right, 108f, textPaint(8f, gray, align = Paint.Align.RIGHT))
            canvas.drawLine(margin, 126f, right, 126f, Paint().apply { color = border; strokeWidth = 1f })
            // Every page's body starts at the same height below the header rule at 126.
            y = 150f
        }
        fun newPage() {
            finishCurrentPage()
            pageNumber++
            page = document.startPage(
                PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            )
            drawHeader(page!!)
        }
        // Starts a new page when the next block would run past the footer area
        fun ensure(height: Float) {
            // For example, with y = 760 and height 46 the sum is 806, which exceeds 790, so a new
            // page starts with y at 150.
            if (page == null) newPage()
            if (y + height > bottomLimit) newPage()
        }
        // lineY defaults to the value of y at the moment of the call, and an open page is
        // required.
        fun text(value: String, x: Float, lineY: Float = y, size: Float = 9f, color: Int = Color.BLACK, isBold: Boolean = false) {
            page!!.canvas.drawText(value, x, lineY, textPaint(size, color, isBold))
        }
        newPage()
        ensure(100f)
        val summaryBox = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(248, 249, 252) }
        page!!.canvas.drawRoundRect(android.graphics.RectF(margin, y, right, y + 90f), 7f, 7f, summaryBox)
        text("CARGO OPERATIONS SUMMARY", margin + 12f, y + 20f, size = 10f, color = navy, isBold = true)
        text("Shipments handled", margin + 12f, y + 45f, size = 8f, color = gray, isBold = true)
        text(data.shipmentsCreatedCount.toString(), margin + 12f, y + 65f, size = 16f, color = navy, isBold = true)
        text("Quoted revenue", margin + 178f, y + 45f, size = 8f, color = gray, isBold = true)
        // Prints a dollar sign followed by a grouped value with two decimals, so 12345.5 becomes
        // $12,345.50.
        text("$${String.format(Locale.US, "%,.2f", data.shipmentsCreatedRevenue)}", margin + 178f, y + 65f, size = 16f, color = navy, isBold = true)
        text("Delivered", margin + 358f, y + 45f, size = 8f, color = gray, isBold = true)
        text(data.shipmentsDelivered.size.toString(), margin + 358f, y + 65f, size = 16f, color = orange, isBold = true)
        y += 112f
        ensure(70f)
        text("STAFF ACTIVITY", margin, size = 10f, color = navy, isBold = true)
        y += 18f
        if (data.staffNames.isEmpty()) {
            text("No recorded staff activity for this period.", margin, size = 8.5f, color = gray)
            y += 22f
        } else {
            // Each line checks for 18 points of room but advances y by only 16.
            data.staffNames.forEach { staff ->
                ensure(18f)
                text("• $staff", margin + 8f, size = 8.5f)
                y += 16f
            }
        }
        y += 12f
        ensure(60f)
        text("DELIVERED SHIPMENTS", margin, size = 10f, color = navy, isBold = true)
        y += 18f
        if (data.shipmentsDelivered.isEmpty()) {
            text("No deliveries recorded for this period.", margin, size = 8.5f, color = gray)
        } else {
            // Each row's box spans y - 10 to y + 30, so ensure(46) keeps the whole box on the
            // page; even-indexed rows are tinted and odd ones are white.
            data.shipmentsDelivered.forEachIndexed { index, shipment ->
                ensure(46f)
                val rowColor = if (index % 2 == 0) Color.rgb(248, 249, 252) else Color.WHITE
                page!!.canvas.drawRoundRect(
                    android.graphics.RectF(margin, y - 10f, right, y + 30f),
                    4f,
                    4f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = rowColor }
                )
                text(shipment.id, margin + 8f, y + 5f, size = 8.5f, color = navy, isBold = true)
                // The name is cut to 42 characters to keep it clear of the items column.
                text(shipment.receiverName.take(42), margin + 150f, y + 5f, size = 8.5f)
                // Quantities are summed across items, so lines of 2 and 3 give "Items: 5".
                val itemCount = shipment.items.sumOf { it.quantity }
                text("Items: $itemCount", right - 100f, y + 5f, size = 8f, color = gray, isBold = true)
                y += 42f
            }
        }
        // The open page must be finished before writeTo.
        finishCurrentPage()
        // Every character outside letters, digits, underscore and hyphen becomes a hyphen, so
        // "North Dock #2" becomes "North-Dock--2".
        val safeLocation = data.locationName.replace(Regex("[^A-Za-z0-9_-]"), "-").take(30)
        val dateStamp = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date())
        // A second report for the same location on the same day overwrites this file.
        val file = File(context.cacheDir, "Bluewater Freight cargo report ($safeLocation) ($dateStamp).pdf")
        try {
            file.outputStream().use { document.writeTo(it) }
        } finally {
            // The document is closed even when writing fails.
            document.close()
        }
        return file
    }

}
