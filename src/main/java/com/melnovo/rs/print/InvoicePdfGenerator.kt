package com.melnovo.rs.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.ItemType
import com.melnovo.rs.Payment
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

object InvoicePdfGenerator {

    // --- Layout Constants ---
    private const val PAGE_WIDTH = 595f
    private const val PAGE_HEIGHT = 842f
    private const val MARGIN = 20f
    private const val TABLE_LEFT_X = MARGIN
    private const val TABLE_RIGHT_X = PAGE_WIDTH - MARGIN // 575f

    private const val HEADER_BLOCK_HEIGHT = 390f
    private const val CONTINUATION_HEADER_HEIGHT = 80f // For smaller header on page 2+
    private const val FOOTER_SPACE = 260f // Content Y = 842 - 260 = 582f

    // TOTALS ANCHOR POINT: Fixed Y coordinate for the end of the table (582f)
    private const val CONTENT_BOTTOM_MARGIN = PAGE_HEIGHT - FOOTER_SPACE // 582f

    private const val TABLE_LINE_HEIGHT = 20f

    // Column Coordinates
    private const val LINE_X_BARCODE = TABLE_LEFT_X + 300f   // 320f (Start of Barcode)
    private const val LINE_X_QTY = TABLE_LEFT_X + 400f       // 420f (Start of Qty)
    private const val LINE_X_AMOUNT = TABLE_LEFT_X + 470f    // 490f (Start of Amount)

    // Color Palette
    private val PGC_RED = Color.parseColor("#D20D1D")
    private val PGC_SECONDARY_COLOR = Color.parseColor("#D65A00")
    private val PGC_PAID_GREEN = Color.parseColor("#4CAF50")
    private val PGC_DARK_GRAY = Color.parseColor("#4F4F4F")
    private val PGC_LIGHT_YELLOW = Color.parseColor("#FFFACD") // Very Light, Classic Yellow
    private val PGC_GOLD_STRIPE = Color.parseColor("#FFD700") // Strong Yellow/Gold

    /**
     * Percentage, not a fraction: divided by 100 before use, and printed as text in the tax label
     * ("8.5").
     */
    private const val TAX_RATE_PERCENT = 8.5

    /**
     * Formats the currency amount without the decimals if they are zero, using $ format.
     */
    internal fun formatCurrencyPdf(amount: Double): String {
        // The "$#,##0.##" pattern prints up to two decimals with comma grouping, e.g. 1234.567
        // prints as $1,234.57 and 1234.0 as $1,234.
        val format = NumberFormat.getCurrencyInstance(Locale.US)
        // The pattern is applied first, as applyPattern resets the fraction digits set below.
        (format as DecimalFormat).applyPattern("$#,##0.##") // Use $ symbol and minimize decimals
        format.maximumFractionDigits = 2
        // If the decimal part is zero, set minFractionDigits to 0
        format.minimumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
        return format.format(amount)
    }

    /**
     * Calculates the total number of pages required based on available content height.
     * NOTE: Item height: 20f. Below the table's header row, page 1 drawable height: 172f = 8 items.
     * Subsequent pages: 482f = 24 items.
     */
    private fun calculatePageCount(printableItemsCount: Int): Int {
        // An empty invoice still needs one page so the header, totals block and footer are drawn.
        if (printableItemsCount == 0) return 1

        // Page 1 Content Height: CONTENT_BOTTOM_MARGIN (582) - HEADER_BLOCK_HEIGHT (390f) - the table's header row (20f) = 172f,
        // from the same constants the drawing loop uses
        val page1DrawableHeight = CONTENT_BOTTOM_MARGIN - HEADER_BLOCK_HEIGHT - TABLE_LINE_HEIGHT

        var pages = 1
        var remainingItems = printableItemsCount

        val page1Capacity = (page1DrawableHeight / TABLE_LINE_HEIGHT).toInt() // 172 / 20 = 8 items

        if (remainingItems > page1Capacity) {
            remainingItems -= page1Capacity
            // Continuation Page Content Height: CONTENT_BOTTOM_MARGIN (582) - CONTINUATION_HEADER_HEIGHT (80f) - header row (20f) = 482f
            // Calculate continuation pages: ceil(remaining / 24)
            val subsequentPageDrawableHeight = CONTENT_BOTTOM_MARGIN - CONTINUATION_HEADER_HEIGHT - TABLE_LINE_HEIGHT
            val subsequentPageCapacity = (subsequentPageDrawableHeight / TABLE_LINE_HEIGHT).toInt()
            // Example: 40 items fill 8 on page 1, leaving 32; ceil(32 / 24) = 2 more pages, so 3
            // in all.
            val additionalPages = ceil(remainingItems.toFloat() / subsequentPageCapacity).toInt()
            pages += additionalPages
        }

        return pages
    }

    // Helper function to format date consistently for PDF display
    private fun formatDateForDisplay(dateString: String?): String {
        return AppDateUtils.formatFromString(dateString)
    }

    fun generateInvoicePdf(
        context: Context,
        shipmentId: String,
        invoiceNumber: String,
        quotePrice: Double, // This is the FINAL total (Subtotal + Tax)
        items: List<QuoteItem>,
        receiverName: String,
        receiverAddress: String,
        vesselId: String?,
        shipFrom: ShippingInfo,
        invoiceDate: String,
        dueDate: String,
        outputFile: File,
        customerAddress: String,
        amountPaid: Double,
        amountRemaining: Double,
        isPaidInFull: Boolean,
        paidInFullDate: String?,
        paymentHistory: List<Payment>,
        generatedBy: String,
        settings: CompanySettings
    ): File {
        val pdfDocument = PdfDocument()
        val stampBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.pgcstamp)
        // Company logo
        val logoBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.rapidservicelogo)

        // --- 1. Calculate Subtotal and Tax from the Final Total Price (Extract Net from Gross) ---
        val taxRateFactor = TAX_RATE_PERCENT / 100.0

        // Calculate the original sum of item total prices for ratio checking/fallback
        val originalItemsSum = items.sumOf { it.presetPrice * it.quantity }

        val totalTax: Double
        val grandTotal: Double


        val finalSubtotal: Double // Net amount, excluding tax
        val fallbackUnitPrice: Double
        val itemPriceScalingFactor: Double // Scaling factor for items (used when originalItemsSum > 0)

        // Any quote above one cent is treated as the gross (tax-inclusive) figure. At or below one
        // cent, the item prices are used and tax is added on top.
        if (quotePrice > 0.01) {
            // Price Extraction: NET = GROSS / (1 + R)
            grandTotal = quotePrice
            // Example: a 108.50 quote gives a subtotal of 108.50 / 1.085 = 100.00 and tax of 8.50.
            finalSubtotal = grandTotal / (1.0 + taxRateFactor)
            totalTax = grandTotal - finalSubtotal

            if (originalItemsSum > 0.0) {
                // Rescales item prices so the printed lines add up to the net subtotal. Example:
                // items summing to 200 with a subtotal of 100 give a factor of 0.5, so a 40 preset
                // prints as 20.
                itemPriceScalingFactor = finalSubtotal / originalItemsSum
                fallbackUnitPrice = 0.0
            } else {
                itemPriceScalingFactor = 0.0
                val totalUnits = items.sumOf { it.quantity }
                // With no item prices, the subtotal is split evenly per unit. Zero units leaves
                // the price at 0 rather than dividing by zero.
                fallbackUnitPrice = if (totalUnits > 0) finalSubtotal / totalUnits else 0.0
            }

        } else {
            // Fallback: Use the original item prices
            finalSubtotal = originalItemsSum
            // Example: items summing to 100 give 8.50 tax and a 108.50 grand total.
            totalTax = finalSubtotal * taxRateFactor
            grandTotal = finalSubtotal + totalTax
            itemPriceScalingFactor = 1.0
            fallbackUnitPrice = 0.0
        }
        // --- END Calculation ---

        // 2. Map Items for Printing (Handles "Other" item differentiation)
        val groupedItems = items.groupBy { item ->
            if (item.name == ItemType.OTHER.label && !item.customDetail.isNullOrBlank()) {
                "${item.name}|${item.customDetail}"
            } else {
                item.name
            }
        }

        // "Other" items with a custom detail are keyed by name and detail so each custom entry
        // gets its own row. All other items merge by name, in first-seen order. Quantities are
        // summed, while price and barcode come from the first item in the group.
        val printableItems = groupedItems.map { (groupKey, itemsInGroup) ->
            val representativeItem = itemsInGroup.first()
            val totalQty = itemsInGroup.sumOf { it.quantity }

            val finalUnitPrice = if (originalItemsSum > 0.0) {
                representativeItem.presetPrice * itemPriceScalingFactor
            } else if (itemPriceScalingFactor == 0.0 && quotePrice > 0.01) {
                fallbackUnitPrice
            } else {
                0.0
            }

            val finalTotalPrice = totalQty * finalUnitPrice

            // For a combined "Other" key only the custom detail is shown, not the name.
            val descriptionText = if (groupKey.contains("|")) groupKey.substringAfter('|') else groupKey

            // Ensure barcode is not null here
            val barcodeText = representativeItem.barcode ?: context.getString(R.string.not_available_na)

            // totalPrice is this row's quantity times the scaled unit price.
            PrintableItem(
                description = descriptionText,
                barcode = barcodeText,
                quantity = totalQty,
                unitPrice = finalUnitPrice,
                totalPrice = finalTotalPrice
            )
        }

        // 3. Pagination Setup
        // Used as both the loop bound and the "of Y" in the footer, so the totals land on the page
        // numbered last.
        val pages = calculatePageCount(printableItems.size)

        // Define Paints
        val textPaint = Paint().apply { textSize = 12f; color = Color.BLACK }
        // Paint(textPaint) copies the base paint, so each derived paint keeps its own size, colour
        // and alignment.
        val titlePaint = Paint(textPaint).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = 24f }
        val subTitlePaint = Paint(textPaint).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = 16f }
        val headerPaint = Paint(textPaint).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = 14f }
        // Security Code paint uses PGC_RED
        val securityCodePaint = Paint(headerPaint).apply { color = PGC_RED }

        val yellowBackgroundPaint = Paint().apply { color = PGC_LIGHT_YELLOW }
        val yellowStripePaint = Paint().apply { color = PGC_GOLD_STRIPE }
        val paidGreenPaint = Paint().apply { color = PGC_PAID_GREEN }
        val disclaimerPaint = Paint(textPaint).apply { textAlign = Paint.Align.CENTER; textSize = 10f }
        val rightAlignTextPaint = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
        val rightAlignHeaderPaint = Paint(headerPaint).apply { textAlign = Paint.Align.RIGHT }
        val pageNumberingPaint = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT; textSize = 10f }
        val tableLinePaint = Paint().apply { color = Color.LTGRAY; style = Paint.Style.STROKE; strokeWidth = 1f }
        // drawPaidStamp resets this paint's size, alpha and alignment on each call, so the values
        // set here are replaced before drawing.
        val textStampPaint = Paint(titlePaint).apply {
            textSize = 60f; color = PGC_RED; alpha = 50; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Currency Formatter
        val currencyFormatter = CurrencyFormatter()

        // itemIndex carries across pages so each page resumes where the previous one stopped.
        var itemIndex = 0
        var currentPage = 1

        // --- MAIN LOOP: Iterate through pages ---
        while (currentPage <= pages) {

            // PdfDocument page numbers are 1-based here, matching currentPage.
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), currentPage).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas
            val isContinuation = currentPage > 1

            // --- A. Draw Header/Addresses ---
            drawHeaderAndCompanyInfo(
                logoBitmap, settings, context, textPaint, titlePaint, invoiceNumber,
                subTitlePaint, shipFrom, shipmentId, vesselId, generatedBy,
                receiverName, customerAddress, receiverAddress,
                yellowBackgroundPaint, invoiceDate, dueDate, securityCodePaint,
                canvas, isContinuation
            )

            // --- B. Draw Stamp (PAID IN FULL) ---
            if (currentPage == 1 && isPaidInFull) {
                // The bitmap stamp gets a random offset and angle, so two runs on the same data do
                // not produce identical output.
                drawRealStamp(stampBitmap, canvas)
            }

            // --- C. Draw Items Table Headers ---
            val tableYStart = if (isContinuation) CONTINUATION_HEADER_HEIGHT else HEADER_BLOCK_HEIGHT
            // On page 2 and later the table starts at 80 instead of 390, because only the one-line
            // continuation header is drawn.
            drawTableHeaders(yellowStripePaint, tableLinePaint, context, headerPaint, rightAlignHeaderPaint, canvas, tableYStart)

            // Rows are 20 high with the text baseline 15 below the row top.
            var currentY = tableYStart + TABLE_LINE_HEIGHT // Start drawing items right below the header
            // Rows that fit between the header row and the fixed 582 totals anchor, truncated to
            // whole rows.
            val pageCapacity = ((CONTENT_BOTTOM_MARGIN - currentY) / TABLE_LINE_HEIGHT).toInt()
            val itemsOnPage = printableItems.size - itemIndex
            val itemDrawCount = min(itemsOnPage, pageCapacity)

            // --- D. Draw Items ---
            for (i in itemIndex until (itemIndex + itemDrawCount)) {
                val item = printableItems[i]
                val description = item.description

                // Offset text from left margin by 5f
                canvas.drawText(description, TABLE_LEFT_X + 5f, currentY + 15f, textPaint)
                // Right-aligned at 415, so the barcode ends just inside the column line at 420.
                canvas.drawText(item.barcode, LINE_X_QTY - 5f, currentY + 15f, rightAlignTextPaint) // Right aligned, pulled towards LINE_X_QTY
                canvas.drawText(item.quantity.toString(), LINE_X_AMOUNT - 5f, currentY + 15f, rightAlignTextPaint) // Right aligned, pulled towards LINE_X_AMOUNT
                canvas.drawText(currencyFormatter.format(item.totalPrice), TABLE_RIGHT_X - 5f, currentY + 15f, rightAlignTextPaint) // Right aligned, pulled towards TABLE_RIGHT_X

                drawVerticalGridLines(tableLinePaint, canvas, currentY, currentY + TABLE_LINE_HEIGHT)

                canvas.drawLine(TABLE_LEFT_X, currentY + TABLE_LINE_HEIGHT, TABLE_RIGHT_X, currentY + TABLE_LINE_HEIGHT, tableLinePaint) // Horizontal line

                currentY += TABLE_LINE_HEIGHT
            }

            // --- D-2. Draw PAID stamp on every page when paid in full ---
            if (isPaidInFull) {
                // Find the payment date for the stamp text
                val stampDateRaw = paidInFullDate?.takeIf {
                    // Blank, "null" and "N/A" count as no date, and then the date of the last
                    // entry in the payment list, in list order, is used.
                    it.isNotBlank() && !it.equals("null", ignoreCase = true) && !it.equals("N/A", ignoreCase = true)
                } ?: paymentHistory.lastOrNull()?.date

                // Drawn after the rows so the translucent text sits over the table on every page.
                drawPaidStamp(context, textStampPaint, canvas, stampDateRaw)
            }

            // The totals block is drawn only on the page equal to the computed page count. It
            // changes the colour and size of textPaint, rightAlignTextPaint and headerPaint, so it
            // must come after the item rows. The footer uses its own paints.
            itemIndex += itemDrawCount

            // Draw Totals and Payment Section ONLY on the ABSOLUTE LAST page
            if (currentPage == pages) {
                // --- E. Draw Totals and Payment Section ---
                drawTotalsBlock(
                    headerPaint, context, rightAlignTextPaint, currencyFormatter, yellowStripePaint,
                    rightAlignHeaderPaint, paidGreenPaint, textPaint, canvas,
                    grandTotal,
                    finalSubtotal,
                    totalTax, amountPaid, amountRemaining, paymentHistory
                )
            }

            // --- G. Draw Page Footer ---
            drawPageNumberingAndDisclaimer(
                context, pageNumberingPaint, disclaimerPaint, canvas,
                currentPage, pages
            )

            pdfDocument.finishPage(page)
            currentPage++
        }

        // use() closes the stream after writing. The document is closed afterwards to release its
        // pages.
        try {
            FileOutputStream(outputFile).use { pdfDocument.writeTo(it) }
        } finally {
            pdfDocument.close()
        }
        return outputFile
    }

    /**
     * Page 1 gets the logo, contact line, addresses and date box, ending at Y=370 above the table
     * at 390. Later pages get only a single "continued" line at Y=40.
     */
    private fun drawHeaderAndCompanyInfo(
        logoBitmap: Bitmap?,
        settings: CompanySettings,
        context: Context,
        textPaint: Paint,
        titlePaint: Paint,
        invoiceNumber: String,
        subTitlePaint: Paint,
        shipFrom: ShippingInfo,
        shipmentId: String,
        vesselId: String?,
        generatedBy: String,
        receiverName: String,
        customerAddress: String,
        receiverAddress: String,
        yellowBackgroundPaint: Paint,
        invoiceDate: String,
        dueDate: String,
        securityCodePaint: Paint,
        canvas: Canvas,
        continuation: Boolean
    ) {
        // --- Standard Left Margin and Address Column Start X ---

        val rightColA = 350f // Bill To column start
        val leftColA = MARGIN // Ship From column start

        // Calculate line spacing
        val lineSpacing = 15f

        val companyInfoYContinuation = 40f

        // --- Common Logo/Contact Block Drawing (Done ONLY on Page 1) ---
        if (!continuation) {
            // With no logo, the contact lines sit at 78 and 90.
            var finalInfoY = 78f // Set default Y position if logo isn't drawn
            if (logoBitmap != null) {
                val MAX_LOGO_WIDTH = 160f // Maximize Logo Width
                val aspectRatio = logoBitmap.width.toFloat() / logoBitmap.height.toFloat()
                // Width is fixed at 160 and height follows the bitmap. Example: a 400x200 logo
                // gives aspect 2, height 80, bottom 110, so the contact text goes at 114 and 126.
                val calculatedHeight = MAX_LOGO_WIDTH / aspectRatio

                val logoCenterX = PAGE_WIDTH / 2f
                val logoTop = MARGIN + 10f // Start at Y=30f

                val logoRight = logoCenterX + (MAX_LOGO_WIDTH / 2f)
                val logoBottom = logoTop + calculatedHeight

                val destRect = RectF(logoCenterX - (MAX_LOGO_WIDTH / 2f), logoTop, logoRight, logoBottom)
                canvas.drawBitmap(logoBitmap, null, destRect, null)
                finalInfoY = logoBottom + 4f // Next text starts right below logo
            }

            // Company Info (Address, Phone, Email)
            val streetAddress = if (!settings.streetAddress.isNullOrBlank()) {
                "${settings.streetAddress}, ${settings.city}, ${settings.state} ${settings.zipCode}"
            } else { context.getString(R.string.default_street_address) }

            // Each blank or null company setting falls back to a string resource.
            val phoneNumber = if (!settings.phoneNumber.isNullOrBlank()) {
                settings.phoneNumber
            } else { context.getString(R.string.default_phone_number) }

            val email = if (!settings.userEmail.isNullOrBlank()) {
                settings.userEmail
            } else { context.getString(R.string.default_email) }

            val headerInfoPaint = Paint(textPaint).apply {
                textSize = 9f
                color = PGC_DARK_GRAY // Use standardized dark gray
                textAlign = Paint.Align.CENTER // Center the contact info
            }
            canvas.drawText(context.getString(R.string.address_phone_format, streetAddress, phoneNumber), PAGE_WIDTH / 2f, finalInfoY, headerInfoPaint)
            canvas.drawText(context.getString(R.string.email_label_format, email), PAGE_WIDTH / 2f, finalInfoY + 12f, headerInfoPaint)
        }

        // ----------------------------------------------------------
        // NON-LOGO HEADER CONTENT (Invoice number at Y=165f, text blocks from Y=200f)
        // ----------------------------------------------------------

        var yOffset = 200f

        // --- Page 1: Full Header Layout (Separate Vertical Sections) ---
        if (!continuation) {
            // --- SECTION 1: INVOICE INFO / ADDRESSES (LEFT COLUMN) ---

            // Invoice Number (Large Title)
            canvas.drawText(context.getString(R.string.invoice_number_label), MARGIN, 165f, titlePaint)
            // The number is offset 130 to the right of the label on the same baseline.
            canvas.drawText(invoiceNumber, MARGIN + 130f, 165f, titlePaint)
            yOffset = 200f

            // --- LEFT COLUMN: SHIP FROM (Follows Invoice Number) ---
            canvas.drawText(context.getString(R.string.ship_from_caps), leftColA, yOffset, subTitlePaint)
            yOffset += 20f
            canvas.drawText(shipFrom.company, leftColA, yOffset, textPaint); yOffset += lineSpacing
            canvas.drawText(shipFrom.street, leftColA, yOffset, textPaint); yOffset += lineSpacing
            canvas.drawText(shipFrom.cityStateZip, leftColA, yOffset, textPaint); yOffset += lineSpacing
            canvas.drawText(context.getString(R.string.phone_label_format, shipFrom.phone), leftColA, yOffset, textPaint); yOffset += lineSpacing
            canvas.drawText(context.getString(R.string.email_label_format, shipFrom.email), leftColA, yOffset, textPaint); yOffset += lineSpacing

            // <<< VERTICAL SPACER TO SEPARATE INFO >>>
            yOffset += 15f

            // Shipment and Vessel Details (Grouped Info)
            canvas.drawText(context.getString(R.string.shipment_number_label, shipmentId), leftColA, yOffset, textPaint); yOffset += lineSpacing
            val carrierIdText = vesselId ?: context.getString(R.string.not_available_na)
            canvas.drawText(context.getString(R.string.carrier_id_label, carrierIdText), leftColA, yOffset, textPaint); yOffset += lineSpacing

            // Billing Agent
            val nameParts = generatedBy.trim().split("\\s+".toRegex())
            // Several words print as the first word plus the last word's initial. Example: "A B
            // Cde" becomes "A C.". A single word prints as is, and an empty name prints empty.
            val formattedAgentName = if (nameParts.size > 1) {
                val firstName = nameParts.first()
                val lastInitial = nameParts.last().take(1).uppercase(Locale.ROOT)
                "$firstName $lastInitial."
            } else { generatedBy.trim() }
            canvas.drawText(context.getString(R.string.billing_agent_label, formattedAgentName), leftColA, yOffset, textPaint); yOffset += lineSpacing

            // --- SECTION 2: BILL TO (RIGHT COLUMN) ---
            var rightColY = 200f
            canvas.drawText(context.getString(R.string.bill_to_caps), rightColA, rightColY, subTitlePaint)
            rightColY += 20f
            canvas.drawText(receiverName, rightColA, rightColY, textPaint); rightColY += lineSpacing

            // The customer address is split on ", " and only the first two parts are printed.
            val addressLines = customerAddress.split(", ").filter { it.isNotBlank() }
            if (addressLines.isNotEmpty()) {
                canvas.drawText(if (addressLines.size > 0) addressLines[0] else "", rightColA, rightColY, textPaint); rightColY += lineSpacing
                canvas.drawText(if (addressLines.size > 1) addressLines[1] else "", rightColA, rightColY, textPaint); rightColY += lineSpacing
            } else {
                // Falls back to receiverAddress on one line but still skips two lines, so "Tax Nr"
                // stays at the same Y.
                canvas.drawText(receiverAddress, rightColA, rightColY, textPaint); rightColY += lineSpacing * 2
            }

            // Tax Nr
            canvas.drawText(context.getString(R.string.tax_nr_na), rightColA, rightColY, textPaint)

            // --- SECTION 3: DATES AND SECURITY INFO (Yellow Box) ---

            // Y start separated from the address block
            val invoiceBoxYStart = 310f
            // The box spans 310–370, leaving 20 above the table header at 390.
            val boxHeight = 60f

            // 1. Draw Yellow Background
            val invoiceBoxLeft = rightColA
            val invoiceBoxRight = TABLE_RIGHT_X
            canvas.drawRect(invoiceBoxLeft, invoiceBoxYStart, invoiceBoxRight, invoiceBoxYStart + boxHeight, yellowBackgroundPaint)

            // 2. Draw Invoice Details Vertically Inside the Box (Starts 15f below box top)
            var innerY = invoiceBoxYStart + 15f

            // Draw Invoice Date and Due Date
            canvas.drawText(context.getString(R.string.invoice_date_label, formatDateForDisplay(invoiceDate)), rightColA + 10f, innerY, textPaint)
            innerY += 15f
            canvas.drawText(context.getString(R.string.due_date_label, formatDateForDisplay(dueDate)), rightColA + 10f, innerY, textPaint)
            innerY += 20f

            // Draw Security Code
            // Shows the last four characters of the shipment ID, or the whole ID if it is shorter.
            canvas.drawText(context.getString(R.string.security_code_label, shipmentId.takeLast(4)), rightColA + 10f, innerY, securityCodePaint)

        } else {
            // --- Page 2+: Compact Header Layout ---
            val continuationText = context.getString(R.string.invoice_continued, invoiceNumber)

            // Use a small, italic paint for the repeated header
            val continuationHeaderPaint = Paint(titlePaint).apply {
                textSize = 14f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
            }
            // Baseline 40 sits above the continuation table header at 80.
            canvas.drawText(continuationText, MARGIN, companyInfoYContinuation, continuationHeaderPaint)
        }
    }

    // Helper function to draw vertical lines consistent with the table columns.
    private fun drawVerticalGridLines(tableLinePaint: Paint, canvas: Canvas, yStart: Float, yEnd: Float) {
        // 0. Left Margin Border
        canvas.drawLine(TABLE_LEFT_X, yStart, TABLE_LEFT_X, yEnd, tableLinePaint)

        // 1. Line before Barcode Column (Description Ends)
        canvas.drawLine(LINE_X_BARCODE, yStart, LINE_X_BARCODE, yEnd, tableLinePaint)

        // 2. Line before Qty Column (Barcode Ends)
        canvas.drawLine(LINE_X_QTY, yStart, LINE_X_QTY, yEnd, tableLinePaint)

        // 3. Line before Amount Column (Qty Ends)
        canvas.drawLine(LINE_X_AMOUNT, yStart, LINE_X_AMOUNT, yEnd, tableLinePaint)

        // 4. Right Margin Border
        canvas.drawLine(TABLE_RIGHT_X, yStart, TABLE_RIGHT_X, yEnd, tableLinePaint)
    }


    /**
     * The stripe is filled first so the borders, grid lines and labels paint over it.
     */
    private fun drawTableHeaders(
        yellowStripePaint: Paint,
        tableLinePaint: Paint,
        context: Context,
        headerPaint: Paint,
        rightAlignHeaderPaint: Paint,
        canvas: Canvas,
        yPos: Float
    ) {
        val height = TABLE_LINE_HEIGHT

        // Draw Yellow/Gold Background Box (Stripe)
        canvas.drawRect(TABLE_LEFT_X, yPos, TABLE_RIGHT_X, yPos + height, yellowStripePaint)

        // Draw Top Border
        canvas.drawLine(TABLE_LEFT_X, yPos, TABLE_RIGHT_X, yPos, tableLinePaint)

        // Draw Bottom Border (Beneath Header)
        canvas.drawLine(TABLE_LEFT_X, yPos + height, TABLE_RIGHT_X, yPos + height, tableLinePaint)

        // Draw Complete Vertical Grid Lines
        drawVerticalGridLines(tableLinePaint, canvas, yPos, yPos + height)

        // Draw Headers (Text Baseline starts 15f below the top line)
        canvas.drawText(context.getString(R.string.description_caps), TABLE_LEFT_X + 5f, yPos + 15f, headerPaint)
        canvas.drawText(context.getString(R.string.barcode_caps), LINE_X_QTY - 5f, yPos + 15f, rightAlignHeaderPaint) // Right aligned, pulled towards LINE_X_QTY
        canvas.drawText(context.getString(R.string.qty_caps), LINE_X_AMOUNT - 5f, yPos + 15f, rightAlignHeaderPaint) // Right aligned, pulled towards LINE_X_AMOUNT
        canvas.drawText(context.getString(R.string.amount_caps), TABLE_RIGHT_X - 5f, 15f + yPos, rightAlignHeaderPaint) // Right aligned, pulled towards TABLE_RIGHT_X
    }

    private fun drawRealStamp(stampBitmap: Bitmap?, canvas: Canvas) {
        // A missing stamp resource just skips the stamp.
        if (stampBitmap == null) return
        canvas.save()

        val scaledWidth = 130f
        val scaledHeight = scaledWidth * (stampBitmap.height.toFloat() / stampBitmap.width.toFloat())

        // Position relative to TABLE_RIGHT_X
        val baseStampX = TABLE_RIGHT_X - scaledWidth - 10f
        val baseStampY = 60f

        // nextInt's upper bound is exclusive: X shifts by −10..19 and Y by −10..9.
        val randomOffsetX = Random.nextInt(-10, 20).toFloat() // Tiny random shift
        val randomOffsetY = Random.nextInt(-10, 10).toFloat()
        val randomAngle = Random.nextDouble(-15.0, 15.0).toFloat() // Random rotation

        val stampX = baseStampX + randomOffsetX
        val stampY = baseStampY + randomOffsetY

        val pivotX = stampX + scaledWidth / 2
        val pivotY = stampY + scaledHeight / 2
        // The rotation pivots on the stamp's centre so it turns in place. save/restore keep it
        // from affecting later drawing.
        canvas.rotate(randomAngle, pivotX, pivotY)

        val stampPaint = Paint().apply { alpha = 200 }
        val destRect = RectF(stampX, stampY, stampX + scaledWidth, stampY + scaledHeight)
        canvas.drawBitmap(stampBitmap, null, destRect, stampPaint)

        canvas.restore()
    }

    private fun drawPaidStamp(
        context: Context,
        textStampPaint: Paint,
        canvas: Canvas,
        paidDate: String?
    ) {
        val page1Center = PAGE_WIDTH / 2f
        // Position in the vertical middle of the page
        val paidStampCenterY = PAGE_HEIGHT / 2f // 421f
        // Rotates −45° about the page centre. Restored at the end so the footer and totals are
        // drawn upright.
        canvas.save()
        // Rotation for 'old stamp' look
        canvas.rotate(-45f, page1Center, paidStampCenterY)

        // Line 1: PAID IN FULL
        val paidText = context.getString(R.string.paid_in_full_caps)

        // Use the formatting function to display date consistently
        val dateText = formatDateForDisplay(paidDate)

        textStampPaint.textSize = 60f
        textStampPaint.alpha = 60
        textStampPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(paidText, page1Center, paidStampCenterY, textStampPaint)

        // Line 2: On [Date]
        if (dateText != context.getString(R.string.not_available_na)) {
            // The date line is skipped when the formatted date equals the not-available string.
            textStampPaint.textSize = 24f
            textStampPaint.alpha = 80
            canvas.drawText(context.getString(R.string.on_date_caps, dateText), page1Center, paidStampCenterY + 40f, textStampPaint)
        }

        canvas.restore()
    }

    /**
     * Everything is anchored at Y=592, 10 below the table limit. The right column holds subtotal
     * (592), tax (622), grand total (652, stripe 637–667) and total paid (692, stripe 677–707).
     * The left column holds payment activity.
     */
    private fun drawTotalsBlock(
        headerPaint: Paint,
        context: Context,
        rightAlignTextPaint: Paint,
        currencyFormatter: CurrencyFormatter,
        yellowStripePaint: Paint,
        rightAlignHeaderPaint: Paint,
        paidGreenPaint: Paint,
        textPaint: Paint,
        canvas: Canvas,
        grandTotal: Double,
        subtotal: Double,
        totalTax: Double,
        amountPaid: Double,
        amountRemaining: Double,
        paymentHistory: List<Payment>
    ) {
        // The left column's amounts right-align at 165 and 315, and the balance at 265, all clear
        // of the totals column starting at 390.
        val leftColumnX = MARGIN + 5f // ~25f
        val totalRightColX = 395f
        val valueColumnX = TABLE_RIGHT_X - 5f // ~570f (Far right)

        // Ensure block is drawn at the required end position
        var rightColumnY = CONTENT_BOTTOM_MARGIN + 10f // Start 10f below the table end

        // 1. Grand Total Breakdown (Right Column - Subtotal, Tax, Grand Total)

        // Subtotal
        headerPaint.color = Color.BLACK
        // The colour is set explicitly because these paints are shared and changed further down.
        canvas.drawText(context.getString(R.string.subtotal_caps), totalRightColX, rightColumnY, headerPaint)
        rightAlignTextPaint.color = Color.BLACK
        rightAlignTextPaint.textSize = 12f
        canvas.drawText(currencyFormatter.format(subtotal), valueColumnX, rightColumnY, rightAlignTextPaint)
        rightColumnY += 30f

        // Tax
        canvas.drawText(context.getString(R.string.tax_with_percent_label, TAX_RATE_PERCENT.toString()), totalRightColX, rightColumnY, headerPaint)
        canvas.drawText(currencyFormatter.format(totalTax), valueColumnX, rightColumnY, rightAlignTextPaint)
        rightColumnY += 30f

        // Grand Total (GOLD STRIPE, BLACK TEXT)
        val totalHighlightBoxY = rightColumnY
        val stripeTop = totalHighlightBoxY - 15f
        val stripeBottom = totalHighlightBoxY + 15f
        val stripeLeft = totalRightColX - 5f
        val stripeRight = valueColumnX + 5f
        canvas.drawRect(stripeLeft, stripeTop, stripeRight, stripeBottom, yellowStripePaint)

        headerPaint.color = Color.BLACK // Text on Yellow stripe is Black for contrast
        canvas.drawText(context.getString(R.string.grand_total_caps), totalRightColX, totalHighlightBoxY, headerPaint)
        rightAlignHeaderPaint.textSize = 16f
        canvas.drawText(currencyFormatter.format(grandTotal), valueColumnX, totalHighlightBoxY, rightAlignHeaderPaint) // Align right with GT number
        rightAlignHeaderPaint.textSize = 14f
        rightColumnY += 40f // Small gap after block

        // Total Paid Highlight (GREEN BACKGROUND, WHITE TEXT)
        val totalPaidTextY = rightColumnY
        canvas.drawRect(stripeLeft, totalPaidTextY - 15f, stripeRight, totalPaidTextY + 15f, paidGreenPaint)
        headerPaint.color = Color.WHITE
        headerPaint.textSize = 16f
        canvas.drawText(context.getString(R.string.total_paid_caps), totalRightColX, totalPaidTextY, headerPaint)
        rightAlignHeaderPaint.color = Color.WHITE
        rightAlignHeaderPaint.textSize = 16f
        canvas.drawText(currencyFormatter.format(amountPaid), valueColumnX, totalPaidTextY, rightAlignHeaderPaint) // Align right with TP number
        headerPaint.textSize = 14f
        rightAlignHeaderPaint.textSize = 14f

        // --- PAYMENT ACTIVITY HISTORY SECTION (LEFT COLUMN, 2 COLUMNS) ---

        var currentY = CONTENT_BOTTOM_MARGIN + 10f // Same top as the totals column
        val balanceFont = 14f
        headerPaint.color = Color.BLACK
        headerPaint.textSize = balanceFont
        canvas.drawText(context.getString(R.string.payment_activity_label), leftColumnX, currentY, headerPaint)
        currentY += 20f

        // Sorted by the raw date string, so order is chronological only when the strings sort that
        // way. sortedBy is stable for equal dates.
        val payments = paymentHistory.sortedBy { it.date }

        // 2. Define Column Parameters
        val itemsPerColumn = 4
        val detailFont = 12f

        val columnWidth = 140f
        val column1StartX = leftColumnX
        val column2StartX = column1StartX + 150f

        val startY = currentY

        // --- DRAW COLUMN 1 ---
        currentY = startY
        // Up to four payments per column and two columns, so at most eight are listed. Rows start
        // at 612, and four rows end at 692.
        for (i in 0 until min(itemsPerColumn, payments.size)) {
            val payment = payments[i]

            // Date in dark gray
            textPaint.color = PGC_DARK_GRAY
            rightAlignTextPaint.textSize = detailFont

            canvas.drawText(formatDateForDisplay(payment.date), column1StartX, currentY, textPaint) // Date - Left Aligned
            // Value (Amount) - RIGHT ALIGNED (Toward end of its column width)
            rightAlignTextPaint.color = PGC_SECONDARY_COLOR
            canvas.drawText(currencyFormatter.format(payment.amount), column1StartX + columnWidth, currentY, rightAlignTextPaint) // Amount - Right Aligned

            currentY += 20f
        }

        // --- DRAW COLUMN 2 ---
        var currentYCol2 = startY
        // The second column starts at x=175 on the same top line as the first.
        if (payments.size > itemsPerColumn) {
            for (i in itemsPerColumn until min(itemsPerColumn * 2, payments.size)) {
                val payment = payments[i]

                // Date in dark gray
                textPaint.color = PGC_DARK_GRAY
                rightAlignTextPaint.textSize = detailFont

                canvas.drawText(formatDateForDisplay(payment.date), column2StartX, currentYCol2, textPaint) // Date - Left Aligned
                // Value (Amount) - RIGHT ALIGNED
                rightAlignTextPaint.color = PGC_SECONDARY_COLOR
                canvas.drawText(currencyFormatter.format(payment.amount), column2StartX + columnWidth, currentYCol2, rightAlignTextPaint) // Amount - Right Aligned

                currentYCol2 += 20f
            }
        }

        // --- Remaining Balance ---
        currentY = max(currentY, currentYCol2) + 10f // Move Y below the lists

        // Determine balance color: Use PGC RED if balance is positive (amount due)
        val balanceColor = if (amountRemaining > 0.01) PGC_RED else Color.BLACK

        // Balances of one cent or less print in black. Anything more prints red.
        headerPaint.textSize = balanceFont
        headerPaint.color = balanceColor
        canvas.drawText(context.getString(R.string.remaining_balance_label), leftColumnX, currentY, headerPaint)

        rightAlignHeaderPaint.color = balanceColor
        canvas.drawText(currencyFormatter.format(amountRemaining), column1StartX + 240f, currentY, rightAlignHeaderPaint)
    }

    private fun drawPageNumberingAndDisclaimer(
        context: Context,
        pageNumberingPaint: Paint,
        disclaimerPaint: Paint,
        canvas: Canvas,
        pageNumber: Int,
        totalPages: Int
    ) {
        val footerDisclaimerText1 = context.getString(R.string.invoice_disclaimer_1)
        val footerDisclaimerText2 = context.getString(R.string.invoice_disclaimer_2)

        // 1. Draw Page Number (Bottom Right Corner)
        val pageNumberingY = PAGE_HEIGHT - MARGIN // 822f
        // Page number sits at Y=822, right-aligned to the table edge at 575. The two disclaimer
        // lines go at 772 and 787.
        canvas.drawText(
            context.getString(R.string.page_x_of_y, pageNumber, totalPages),
            TABLE_RIGHT_X, // Right aligned with table end
            pageNumberingY,
            pageNumberingPaint
        )

        // 2. Draw Multi-line Disclaimer (Centered)
        val footerDisclaimerY = pageNumberingY - 50f // Aligned above page number (772f)
        val pageWidthCenter = PAGE_WIDTH / 2f

        canvas.drawText(footerDisclaimerText1, pageWidthCenter, footerDisclaimerY, disclaimerPaint)
        canvas.drawText(footerDisclaimerText2, pageWidthCenter, footerDisclaimerY + 15f, disclaimerPaint)
    }

}
