/*
 * Builds an A4-sized (595 by 842 point) PDF shipment manifest in the app cache directory and
 * returns the file. generate draws a company header, a shipment info block and a table with one
 * row per unit of each item's quantity, opening a new page with a shorter continuation header when
 * the cursor nears the bottom. If any item has an image reference, it then adds gallery pages that
 * lay the images out in a grid sized by how many there are. drawHeader and drawTableHeader each
 * return the y position just below what they drew, and generate carries that forward as yPos. On
 * every page, drawFooter runs before finishPage, because the page canvas cannot be drawn on once
 * the page is finished.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import com.melnovo.rs.Shipment
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state between calls: every page, paint and cursor lives inside a single generate call.
 */
object ManifestPdfGenerator {

    /**
     * A null sender prints the unknown or not-available strings in the info block. A negative item
     * quantity makes List throw during flattening, and a quantity of zero gives that item no table
     * rows, though its image can still appear in the gallery.
     */
    fun generate(
        context: Context,
        shipment: Shipment,
        settings: CompanySettings,
        agentName: String,
        sender: Customer?
    ): File {
        val pdfDocument = PdfDocument()
        val titlePaint = Paint().apply { 
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            color = Color.BLACK 
        }
        // Centre-aligned, so the x values passed with this paint are centre points rather than
        // left edges.
        val headerTextPaint = Paint().apply { textSize = 10f; color = Color.DKGRAY; textAlign = Paint.Align.CENTER }
        val tableHeaderPaint = Paint().apply { 
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            color = Color.WHITE 
        }
        val tableRowPaint = Paint().apply { textSize = 11f; color = Color.BLACK }
        val linePaint = Paint().apply { color = Color.LTGRAY; strokeWidth = 1f }
        val footerPaint = Paint().apply { color = Color.GRAY; textSize = 9f; textAlign = Paint.Align.CENTER }
        val sectionPaint = Paint().apply { textSize = 14f; typeface = Typeface.DEFAULT_BOLD; color = Color.BLACK }

        // These are A4 portrait dimensions in PDF points, and the page-break and footer positions
        // below are measured from them.
        val pageWidth = 595
        val pageHeight = 842
        val margin = 20f
        
        // Flatten items based on quantity: one table row per unit
        val flattenedItems = shipment.items.flatMap { item ->
            List(item.quantity) { item }
        }

        // Passed both to PageInfo and to the footer text, so it must be incremented before each
        // startNewPage call.
        var pageNumber = 1
        var currentPage = startNewPage(pageWidth, pageHeight, pageNumber, pdfDocument)
        var canvas = currentPage.canvas
        var yPos = 40f

        // Column x positions: #, Item Type, Details, Qty, Barcode, right edge
        val cols = listOf(margin, margin + 40f, margin + 180f, margin + 350f, margin + 420f, pageWidth - margin)

        // Draw Initial Header
        yPos = drawHeader(context, margin, pageWidth, settings, titlePaint, headerTextPaint, sectionPaint, shipment, sender, agentName, canvas, isFirstPage = true)
        // The table bar is 25 points tall and the first row starts right under it.
        yPos = drawTableHeader(margin, yPos, pageWidth, cols, tableHeaderPaint, context, canvas)

        // index counts units, not items, so an item with quantity 3 at the top of the list fills
        // rows 1, 2 and 3.
        flattenedItems.forEachIndexed { index, item ->
            val rowHeight = 25f
            // A longer detail is cut to 22 characters plus "...", which gives exactly 25.
            val maxChars = 25 // Character limit for details column to prevent overlap

            // Handle Page Break
            if (yPos > pageHeight - 50f) {
                // The check runs before each row, so any row starting at y 792 or less is still
                // drawn on the current page. The footer has to be drawn before finishPage, while
                // the canvas is still usable.
                drawFooter(pageHeight, pageWidth, context, pageNumber, footerPaint, canvas)
                pdfDocument.finishPage(currentPage)
                
                pageNumber++
                currentPage = startNewPage(pageWidth, pageHeight, pageNumber, pdfDocument)
                canvas = currentPage.canvas
                
                // Draw Header for subsequent pages
                yPos = drawHeader(context, margin, pageWidth, settings, titlePaint, headerTextPaint, sectionPaint, shipment, sender, agentName, canvas, isFirstPage = false)
                // The continuation header skips the info block, so the table starts higher on
                // later pages.
                yPos = drawTableHeader(margin, yPos, pageWidth, cols, tableHeaderPaint, context, canvas)
            }

            // Odd indices shade the even-numbered rows (2, 4, ...). The rectangle is drawn before
            // the text so the text sits on top of it.
            if (index % 2 == 1) {
                val bgPaint = Paint().apply { color = Color.parseColor("#F5F5F5") }
                canvas.drawRect(margin, yPos, pageWidth - margin, yPos + rowHeight, bgPaint)
            }

            // This baseline, 17 points below the row top, places the 11-point text inside the
            // 25-point row.
            val textY = yPos + 17f
            canvas.drawText("${index + 1}", cols[0] + 5f, textY, tableRowPaint)
            canvas.drawText(item.name, cols[1] + 5f, textY, tableRowPaint)
            
            // Clean up null, "null" or blank customDetail
            val cleanDetail = item.customDetail.let { 
                // The literal text "null" is treated as an absent detail, the same as a null or
                // blank value.
                if (it == null || it == "null" || it.isBlank()) "" else it 
            }
            
            // Truncate details to fit in the "Details" column
            val displayDetail = if (cleanDetail.length > maxChars) {
                cleanDetail.take(maxChars - 3) + "..."
            } else {
                cleanDetail
            }
            
            canvas.drawText(displayDetail, cols[2] + 5f, textY, tableRowPaint)
            // Individual item quantity is always 1 in this flattened list
            canvas.drawText("1", cols[3] + 5f, textY, tableRowPaint)
            // A missing barcode prints the localized not-available string.
            canvas.drawText(item.barcode ?: context.getString(R.string.not_available_na), cols[4] + 5f, textY, tableRowPaint)

            yPos += rowHeight
        }

        // Final line after table
        canvas.drawLine(margin, yPos, pageWidth - margin, yPos, linePaint)

        // Closes the last table page. The gallery always starts on a fresh page.
        drawFooter(pageHeight, pageWidth, context, pageNumber, footerPaint, canvas)
        pdfDocument.finishPage(currentPage)

        // Process Images in Gallery - Supports URL, URI and File Path
        val itemsWithImages = shipment.items.filter { !it.imageUri.isNullOrBlank() }
        // The filter works on items rather than flattened units, so each item appears once and its
        // quantity goes into the caption.
        if (itemsWithImages.isNotEmpty()) {
            pageNumber++
            currentPage = startNewPage(pageWidth, pageHeight, pageNumber, pdfDocument)
            canvas = currentPage.canvas
            yPos = 40f
            
            canvas.drawText(context.getString(R.string.item_gallery), margin, yPos, sectionPaint)
            yPos += 20f

            // Counts up to 7 use fixed layouts that fit on one page. Eight or more use a 6 by 6
            // grid, which holds 36 images per page.
            val count = itemsWithImages.size
            val cols: Int
            val rows: Int
            
            when {
                count <= 1 -> { cols = 1; rows = 1 }
                count == 2 -> { cols = 1; rows = 2 }
                count == 3 -> { cols = 1; rows = 3 }
                count == 4 -> { cols = 2; rows = 2 }
                count == 5 -> { cols = 2; rows = 3 }
                count == 6 -> { cols = 3; rows = 2 }
                count == 7 -> { cols = 3; rows = 3 }
                else -> { cols = 6; rows = 6 }
            }

            // Tighter gaps for the 6 by 6 grid leave more room for each cell.
            val hSpacing = if (count >= 8) 5f else 10f
            val vSpacing = if (count >= 8) 5f else 10f
            
            // availableWidth is 555. For example, 2 columns give (555 - 10) / 2 = 272.5 points per
            // cell, and 6 columns give (555 - 25) / 6 ≈ 88.3.
            val availableWidth = pageWidth - (margin * 2)
            val cellWidth = (availableWidth - (hSpacing * (cols - 1))) / cols
            
            // Measured down to the footer baseline at 812. With yPos at 60 this gives 742, so 6
            // rows are (742 - 25) / 6 = 119.5 points tall. Continuation pages also reset yPos to
            // 60, so the same cell size fits there.
            val availableHeight = (pageHeight - 30f) - yPos - 10f
            val totalVSpacing = vSpacing * (rows - 1)
            val cellHeight = (availableHeight - totalVSpacing) / rows
            
            // Track the column position within the current grid row; both are reset on wrap and on
            // each new page.
            var xOffset = margin
            var rowCount = 0

            itemsWithImages.forEach { item ->
                if (yPos + cellHeight > pageHeight - 30f) {
                    drawFooter(pageHeight, pageWidth, context, pageNumber, footerPaint, canvas)
                    pdfDocument.finishPage(currentPage)
                    pageNumber++
                    currentPage = startNewPage(pageWidth, pageHeight, pageNumber, pdfDocument)
                    canvas = currentPage.canvas
                    yPos = 40f
                    canvas.drawText(context.getString(R.string.item_gallery_cont), margin, yPos, sectionPaint)
                    yPos += 20f
                    xOffset = margin
                    rowCount = 0
                }

                // Any exception while fetching, decoding or drawing is caught and shown as an
                // outlined placeholder box. A decode that returns null draws no image and no box,
                // but the caption is still drawn.
                try {
                    val uriStr = item.imageUri
                    if (uriStr != null) {
                        var bitmap: android.graphics.Bitmap? = null
                        
                        // The "http" prefix also matches https. This does network I/O on the
                        // calling thread, so on Android generate must run off the main thread
                        // whenever an image is remote.
                        if (uriStr.startsWith("http")) {
                            val url = URL(uriStr)
                            val connection = url.openConnection()
                            // The 3-second timeouts limit how long each remote image can hold up
                            // the whole PDF.
                            connection.connectTimeout = 3000
                            connection.readTimeout = 3000
                            bitmap = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                        } else if (uriStr.startsWith("file://") || uriStr.startsWith("/")) {
                            val path = Uri.parse(uriStr).path
                            if (path != null) {
                                bitmap = BitmapFactory.decodeFile(path)
                            }
                        } else {
                            // content:// URI
                            val uri = Uri.parse(uriStr)
                            // Anything without one of the prefixes above is opened through the
                            // content resolver.
                            val stream = context.contentResolver.openInputStream(uri)
                            bitmap = BitmapFactory.decodeStream(stream)
                            stream?.close()
                        }

                        if (bitmap != null) {
                            // Apply 90 degree clockwise rotation
                            val matrix = android.graphics.Matrix().apply {
                                postRotate(90f)
                            }
                            val rotatedBitmap = android.graphics.Bitmap.createBitmap(
                                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                            )

                            // The bottom 25 points of each cell are kept for the two caption lines
                            // drawn below.
                            val captionSpace = 25f
                            val imageAreaHeight = cellHeight - captionSpace
                            
                            // Fits the image inside the cell while keeping its aspect ratio. For
                            // example, a 300×400 image in an 88.3×94.5 area has aspect 0.75, below
                            // the cell's 0.935, so it is drawn 70.9 wide by 94.5 tall and centred
                            // with about 8.7 points on each side.
                            val origAspect = rotatedBitmap.width.toFloat() / rotatedBitmap.height.toFloat()
                            val cellAspect = cellWidth / imageAreaHeight
                            
                            var drawW = cellWidth
                            var drawH = imageAreaHeight
                            
                            if (origAspect > cellAspect) {
                                drawH = cellWidth / origAspect
                            } else {
                                drawW = imageAreaHeight * origAspect
                            }
                            
                            val centerX = xOffset + (cellWidth - drawW) / 2f
                            val centerY = yPos + (imageAreaHeight - drawH) / 2f
                            
                            val destRect = RectF(centerX, centerY, centerX + drawW, centerY + drawH)
                            // A null source rectangle scales the whole bitmap into destRect.
                            canvas.drawBitmap(rotatedBitmap, null, destRect, null)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val placeholderPaint = Paint().apply { color = Color.LTGRAY; style = Paint.Style.STROKE }
                    // The box covers only the image area, cellHeight minus the same 25 points kept
                    // for captions.
                    canvas.drawRect(xOffset, yPos, xOffset + cellWidth, yPos + cellHeight - 25f, placeholderPaint)
                }

                val imgCaptionYPos = yPos + cellHeight - 15f
                val scaledTextSize = if (cols >= 6) 6.5f else 9f
                val barcodeTextSize = if (cols >= 6) 5.5f else 8f
                // In the 6-column grid a name longer than 15 characters becomes 12 characters plus
                // "...".
                val charLimit = if (cols >= 6) 15 else 25
                
                val imgPaint = Paint().apply { 
                    textSize = scaledTextSize; 
                    color = Color.DKGRAY; 
                    textAlign = Paint.Align.CENTER;
                    typeface = Typeface.DEFAULT_BOLD
                }
                
                val displayItemName = if (item.name.length > charLimit) item.name.take(charLimit - 3) + "..." else item.name
                
                // The gallery shows each item once, so its quantity is printed here instead of
                // being repeated.
                canvas.drawText("${item.quantity}x $displayItemName", xOffset + (cellWidth / 2f), imgCaptionYPos, imgPaint)
                
                val barcodePaint = Paint().apply {
                    textSize = barcodeTextSize
                    color = Color.GRAY
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT
                }
                val barcodeStr = item.barcode ?: context.getString(R.string.not_available_na)
                // The barcode, or the not-available string, is passed into the localized bc_label
                // format.
                canvas.drawText(context.getString(R.string.bc_label, barcodeStr), xOffset + (cellWidth / 2f), imgCaptionYPos + 10f, barcodePaint)
                
                // Moves to the next column. Once cols cells are filled, the code wraps to a new
                // row further down.
                xOffset += cellWidth + hSpacing
                rowCount++
                
                if (rowCount >= cols) {
                    xOffset = margin
                    rowCount = 0
                    yPos += cellHeight + vSpacing
                }
            }

            // Finishes the last gallery page.
            drawFooter(pageHeight, pageWidth, context, pageNumber, footerPaint, canvas)
            pdfDocument.finishPage(currentPage)
        }

        // The millisecond timestamp in the name keeps repeated runs for the same shipment from
        // overwriting each other.
        val file = File(context.cacheDir, "manifest_${shipment.id}_${System.currentTimeMillis()}.pdf")
        // Written only after every page is finished. use closes the stream, and close then
        // releases the document.
        FileOutputStream(file).use { pdfDocument.writeTo(it) }
        pdfDocument.close()
        return file
    }

    /**
     * The PDF's page number comes from the pageNumber argument, not from a count of pages started.
     */
    private fun startNewPage(pageWidth: Int, pageHeight: Int, pageNumber: Int, pdfDocument: PdfDocument): PdfDocument.Page {
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        return pdfDocument.startPage(pageInfo)
    }

    private fun drawFooter(pageHeight: Int, pageWidth: Int, context: Context, pageNumber: Int, footerPaint: Paint, canvas: android.graphics.Canvas) {
        // Centred on the page with its baseline 30 points above the bottom edge. The table and
        // gallery page-break checks are measured against this line.
        canvas.drawText(context.getString(R.string.generated_by_pgc_freight_app_page, pageNumber), pageWidth / 2f, pageHeight - 30f, footerPaint)
    }

    /**
     * Draws logos, company address and contact details on every page. The first page also gets the
     * shipment info block. Returns the y where the content below should start.
     */
    private fun drawHeader(
        context: Context, margin: Float, pageWidth: Int, settings: CompanySettings,
        titlePaint: Paint, headerTextPaint: Paint, sectionPaint: Paint,
        shipment: Shipment, sender: Customer?, agentName: String,
        canvas: android.graphics.Canvas, isFirstPage: Boolean
    ): Float {
        var currentY = 40f
        
        // Draw Company Logo (Left)
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.pgclogo)
        // Scales the logo to 80 points wide and keeps its aspect ratio: a 400×200 image gets scale
        // 0.2 and is drawn 40 points tall.
        if (bitmap != null) {
            val maxLogoWidth = 80f
            val scale = maxLogoWidth / bitmap.width.toFloat()
            val logoHeight = bitmap.height * scale
            val destRect = RectF(margin, currentY, margin + maxLogoWidth, currentY + logoHeight)
            canvas.drawBitmap(bitmap, null, destRect, null)
        }
        
        // Draw Center Info (Text or TGLogo)
        val centerX = pageWidth / 2f
        // Tracks the bottom of the centred stack of logo or name, address and phone lines.
        var contentEndY = currentY
        
        val tgBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.rapidservicelogo)
        // When the centre logo decodes, it is drawn 200 points wide. Otherwise the company name is
        // drawn as text.
        if (tgBitmap != null) {
            val maxTgWidth = 200f
            val scale = maxTgWidth / tgBitmap.width.toFloat()
            val tgHeight = tgBitmap.height * scale
            val destRect = RectF(centerX - (maxTgWidth / 2f), contentEndY, centerX + (maxTgWidth / 2f), contentEndY + tgHeight)
            canvas.drawBitmap(tgBitmap, null, destRect, null)
            contentEndY += tgHeight + 15f
        } else {
            // If no logo, draw the company name as text
            contentEndY += 10f
            // Changes the shared titlePaint, so it stays centre-aligned from here on.
            titlePaint.textAlign = Paint.Align.CENTER
            canvas.drawText(settings.companyName, centerX, contentEndY, titlePaint)
            contentEndY += 15f
        }
        
        val address = "${settings.streetAddress}, ${settings.city}, ${settings.state} ${settings.zipCode}"
        canvas.drawText(address, centerX, contentEndY, headerTextPaint)
        contentEndY += 12f
        
        canvas.drawText(context.getString(R.string.phone_email_format, settings.phoneNumber, settings.userEmail), centerX, contentEndY, headerTextPaint)

        // The header ends at whichever is lower: 80 points below the top, or 30 below the last
        // centre line. For example, a 50-point-tall centre logo puts the last line at 117, so the
        // result is max(120, 147) = 147.
        currentY = Math.max(currentY + 80f, contentEndY + 30f)
        
        if (isFirstPage) {
            canvas.drawText(context.getString(R.string.shipment_manifest_caps), margin, currentY, sectionPaint)
            currentY += 30f

            val infoTextPaint = Paint().apply { textSize = 11f; typeface = Typeface.DEFAULT; color = Color.BLACK }
            val labelPaint = Paint(infoTextPaint).apply { typeface = Typeface.DEFAULT_BOLD }
            // Two label/value column pairs: values start 80 points to the right of their labels,
            // and the right pair starts 20 points past the page centre.
            val colLabelLeft = margin; val colValLeft = margin + 80f
            val colLabelRight = (pageWidth / 2f) + 20f; val colValRight = colLabelRight + 80f

            // Stamps the time the PDF is generated, not a date taken from the shipment.
            val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            val dateStr = "${AppDateUtils.formatFromDate(Date())} $timeStr"
            
            canvas.drawText(context.getString(R.string.shipment_id_colon), colLabelLeft, currentY, labelPaint)
            canvas.drawText(shipment.id, colValLeft, currentY, infoTextPaint)
            canvas.drawText(context.getString(R.string.date_colon), colLabelRight, currentY, labelPaint)
            canvas.drawText(dateStr, colValRight, currentY, infoTextPaint)
            
            currentY += 20f
            canvas.drawText(context.getString(R.string.sender_colon), colLabelLeft, currentY, labelPaint)
            canvas.drawText(sender?.name ?: context.getString(R.string.unknown), colValLeft, currentY, infoTextPaint)
            canvas.drawText(context.getString(R.string.receiver_colon), colLabelRight, currentY, labelPaint)
            canvas.drawText(shipment.receiverName, colValRight, currentY, infoTextPaint)

            currentY += 20f
            canvas.drawText(context.getString(R.string.address_colon), colLabelLeft, currentY, labelPaint)
            val sAddr = sender?.address ?: context.getString(R.string.not_available_na)
            // Addresses longer than 30 characters become 27 characters plus "...", the same rule
            // used for the receiver address.
            canvas.drawText(if (sAddr.length > 30) sAddr.take(27) + "..." else sAddr, colValLeft, currentY, infoTextPaint)
            
            canvas.drawText(context.getString(R.string.address_colon), colLabelRight, currentY, labelPaint)
            val rAddr = shipment.receiverAddress
            canvas.drawText(if (rAddr.length > 30) rAddr.take(27) + "..." else rAddr, colValRight, currentY, infoTextPaint)

            currentY += 20f
            canvas.drawText(context.getString(R.string.phone_colon), colLabelLeft, currentY, labelPaint)
            canvas.drawText(sender?.phone ?: context.getString(R.string.not_available_na), colValLeft, currentY, infoTextPaint)
            
            // Shortens the agent name to the first word plus the last word's initial, so "Ana
            // Maria Lopez" becomes "Ana L.". A single word is kept as it is, and a blank name
            // prints as an empty string.
            val displayAgent = agentName.trim().split(Regex("\\s+")).let { parts ->
                if (parts.size > 1) "${parts.first()} ${parts.last().first()}." else parts.firstOrNull() ?: agentName
            }
            
            canvas.drawText(context.getString(R.string.agent_colon), colLabelRight, currentY, labelPaint)
            canvas.drawText(displayAgent, colValRight, currentY, infoTextPaint)
            
            // Extra space separates the info block from the table that starts right after.
            currentY += 40f
        } else {
            canvas.drawText(context.getString(R.string.shipment_manifest_continuation_caps), margin, currentY, sectionPaint)
            currentY += 30f
        }
        return currentY
    }

    /**
     * Draws a dark 25-point bar with white bold headings placed at the same column offsets as the
     * rows, so headings and values line up. Returns the y just below the bar.
     */
    private fun drawTableHeader(margin: Float, yPos: Float, pageWidth: Int, cols: List<Float>, tableHeaderPaint: Paint, context: Context, canvas: android.graphics.Canvas): Float {
        var currentY = yPos
        val paintHeaderBg = Paint().apply { color = Color.parseColor("#16202f") }
        canvas.drawRect(margin, currentY, pageWidth - margin, currentY + 25f, paintHeaderBg)
        val textY = currentY + 17f
        canvas.drawText("#", cols[0] + 5f, textY, tableHeaderPaint)
        canvas.drawText(context.getString(R.string.item_type_caps), cols[1] + 5f, textY, tableHeaderPaint)
        canvas.drawText(context.getString(R.string.details_caps), cols[2] + 5f, textY, tableHeaderPaint)
        canvas.drawText(context.getString(R.string.qty_caps), cols[3] + 5f, textY, tableHeaderPaint)
        canvas.drawText(context.getString(R.string.barcode_caps), cols[4] + 5f, textY, tableHeaderPaint)
        return currentY + 25f
    }
}
