/*
 * Renders a money-transfer activity report as a multi-page PDF in the app cache directory and
 * returns the file. generate opens a PdfDocument and handles every page the same way: it starts
 * the page, draws the shared header (which also draws the footer), draws that page's body, and
 * finishes the page before starting the next. It works out the total page count before drawing
 * anything, so every footer can print "Page n / total". The first page holds the control grid, the
 * KPI cards and up to 14 transaction rows, and each continuation page holds up to 23 more. The
 * agency, status, compliance, audit and sign-off sections then go either on one closing page or on
 * agency pages followed by an audit page. The drawing helpers share the layout constants, the
 * colour fields and a paint factory passed in as a function, and they fit or wrap all text to
 * fixed cell widths instead of reflowing it.
 */
package com.melnovo.rs.reports

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * Stateless singleton. Each call to generate builds its own PdfDocument, typefaces and paints, and
 * only read-only constants and colours live at object level.
 */
object MoneyTransferReportPdfGenerator {
    /**
     * Page size in PdfDocument units (points). Every x and y in this object is an absolute
     * position on this page, and y grows downward.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val LEFT = 24f
    /**
     * LEFT and RIGHT leave a content width of 571 - 24 = 547. That is exactly the sum of
     * transactionWidths and of the agency table widths, so those tables run from margin to margin.
     */
    private const val RIGHT = PAGE_WIDTH - 24f
    /**
     * The footer rule sits at 817 and its text baseline at 831. Page bodies must end above 817,
     * and the row counts and section heights below are sized against that limit.
     */
    private const val FOOTER_LINE_Y = PAGE_HEIGHT - 25f
    private const val FOOTER_TEXT_Y = PAGE_HEIGHT - 11f
    /**
     * Rows per page follow from the table geometry. On page one the rows start at 378 + 24 = 402,
     * and 14 rows of 28 end at 794. On continuation pages they start at 122 + 24 = 146, and 23
     * rows end at 790. If the row height or either start y changes, recompute these counts so the
     * rows stay above the footer at 817. transactionPageCount and the paging loop in generate both
     * read them.
     */
    private const val FIRST_PAGE_ROWS = 14
    private const val CONTINUATION_PAGE_ROWS = 23
    private const val TRANSACTION_HEADER_HEIGHT = 24f
    private const val TRANSACTION_ROW_HEIGHT = 28f

    /**
     * Shared palette. Each kpi* colour is paired with a pale *Bg fill: the first colours a KPI
     * card's bar and value, the second fills the card.
     */
    private val navy = Color.rgb(0, 54, 115)
    private val darkText = Color.rgb(25, 37, 56)
    private val muted = Color.rgb(99, 112, 136)
    private val orange = Color.rgb(244, 145, 20)
    private val border = Color.rgb(205, 214, 226)
    private val lightBlue = Color.rgb(241, 246, 253)
    private val veryLight = Color.rgb(248, 250, 253)

    private val kpiBlue = Color.rgb(20, 93, 170)
    private val kpiTeal = Color.rgb(0, 126, 128)
    private val kpiGreen = Color.rgb(35, 132, 85)
    private val kpiAmber = Color.rgb(190, 119, 0)
    private val kpiPurple = Color.rgb(105, 72, 160)
    private val kpiRed = Color.rgb(174, 54, 62)
    private val kpiBlueBg = Color.rgb(239, 246, 255)
    private val kpiTealBg = Color.rgb(237, 249, 249)
    private val kpiGreenBg = Color.rgb(238, 249, 242)
    private val kpiAmberBg = Color.rgb(255, 248, 233)
    private val kpiPurpleBg = Color.rgb(247, 242, 253)
    private val kpiRedBg = Color.rgb(254, 241, 242)

    /**
     * Builds the whole report, writes it to the cache directory and returns the written file. A
     * failure while writing closes the document and then propagates to the caller.
     */
    fun generate(context: Context, data: MoneyTransferReportData): File {
        val document = PdfDocument()
        val regular = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val generatedNow = Date()
        // The report number comes from the current time in a fixed pattern. Locale.US keeps the
        // digits ASCII whatever the device locale.
        val reportNumber = "RS-RPT-${SimpleDateFormat("yyyy-MMdd-HHmm", Locale.US).format(generatedNow)}"
        // The current time is used only when generatedAtLabel is blank. A non-blank label that
        // matches none of prettyGeneratedDate's patterns is printed exactly as given.
        val generatedFooterLabel = prettyGeneratedDate(data.generatedAtLabel)
            .ifBlank { SimpleDateFormat("dd MMM yyyy HH:mm", Locale.FRENCH).format(generatedNow) }

        // Both counts are needed before page one is drawn, because every footer, including page
        // one's, prints the total page count.
        val totalTransactionPages = transactionPageCount(data.transfers.size)
        val agencyPerformance = buildAgencyPerformance(data)
        // Up to two agencies fit on a single page together with the status and audit sections; with
        // three the sign-off would run over the footer rule at 817.
        val compactSecondPage = agencyPerformance.size <= 2
        // Worked example: 40 transfers and 30 agencies give 3 transaction pages, plus ceil(30 /
        // 22) = 2 agency pages, plus 1 audit page, for 6 in total. With two agencies or fewer it
        // is the transaction pages plus one summary page. The branches at the end of generate must
        // start exactly these pages, or the footers will disagree with the real count.
        val totalPages = totalTransactionPages + if (compactSecondPage) 1 else {
            ceil(agencyPerformance.size / 22.0).toInt().coerceAtLeast(1) + 1
        }

        // Local paint factory that closes over this call's two typefaces. Helpers receive it as a
        // function reference whose type has no default arguments, so every call through that
        // reference passes size, colour, weight and alignment explicitly.
        fun paint(
            size: Float,
            color: Int = darkText,
            isBold: Boolean = false,
            align: Paint.Align = Paint.Align.LEFT
        ): Paint = createPaint(bold, regular, size, color, isBold, align)

        // The logo is decoded once and reused on every page. When it is null, drawCorporateHeader
        // prints a text title in its place.
        val logo = loadLogo(context)
        var pageNumber = 1
        // PdfDocument allows only one open page at a time, so each page is finished before the
        // next startPage. The number passed to PageInfo is pageNumber, which is advanced once for
        // every page started.
        val firstPage = document.startPage(
            PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
        )
        val firstCanvas = firstPage.canvas
        drawCorporateHeader(
            logo, data, reportNumber, totalPages, generatedFooterLabel, ::paint, bold, regular, firstCanvas, pageNumber
        )
        drawReportControlGrid(firstCanvas, data, ::paint)
        drawKpiStrip(firstCanvas, data, ::paint)

        // The section title sits at 370, below the second row of KPI cards, which ends at 296 + 56
        // = 352.
        firstCanvas.drawText("DÉTAIL DES TRANSACTIONS", LEFT, 370f, paint(10.4f, navy, true))
        val tableStartY = 378f
        drawTransactionTableHeader(firstCanvas, tableStartY, ::paint)

        // At most 14 rows go on page one. With no transfers at all, a single placeholder row is
        // drawn and no continuation page follows.
        val firstRows = data.transfers.take(FIRST_PAGE_ROWS)
        var rowY = tableStartY + TRANSACTION_HEADER_HEIGHT
        if (firstRows.isEmpty()) {
            drawNoTransactionsRow(firstCanvas, rowY, ::paint)
        } else {
            firstRows.forEach {
                drawTransactionRow(firstCanvas, data, it, rowY, ::paint)
                rowY += TRANSACTION_ROW_HEIGHT
            }
        }
        // renderedTransactions counts rows already drawn, and it is the only thing that ends the
        // continuation loop below.
        var renderedTransactions = firstRows.size
        document.finishPage(firstPage)

        // Each pass starts one continuation page and draws at most 23 more rows.
        // renderedTransactions grows inside the row loop, so the next pass skips exactly the rows
        // already drawn. With 40 transfers, the first pass draws rows 15 to 37 and the second rows
        // 38 to 40, matching transactionPageCount.
        while (renderedTransactions < data.transfers.size) {
            pageNumber += 1
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            )
            val canvas = page.canvas
            drawCorporateHeader(
                logo, data, reportNumber, totalPages, generatedFooterLabel, ::paint, bold, regular, canvas, pageNumber
            )
            // Continuation tables start at 122, just below the orange accent bar that the header
            // ends at 114. These pages carry no grid or KPI cards.
            val continuationTableY = 122f
            drawTransactionTableHeader(canvas, continuationTableY, ::paint)
            var y = continuationTableY + TRANSACTION_HEADER_HEIGHT
            data.transfers.drop(renderedTransactions).take(CONTINUATION_PAGE_ROWS).forEach {
                drawTransactionRow(canvas, data, it, y, ::paint)
                y += TRANSACTION_ROW_HEIGHT
                renderedTransactions += 1
            }
            document.finishPage(page)
        }

        // With two agencies or fewer, every remaining section fits on one page. This branch and
        // the else branch together must match the page count added to totalPages.
        if (compactSecondPage) {
            pageNumber += 1
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            )
            val canvas = page.canvas
            drawCorporateHeader(
                logo, data, reportNumber, totalPages, generatedFooterLabel, ::paint, bold, regular, canvas, pageNumber
            )
            drawManagementSummaryPage(canvas, data, agencyPerformance, ::paint, generatedFooterLabel)
            document.finishPage(page)
        } else {
            // Agencies are drawn 22 per page. For example, 30 agencies give chunks of 22 and 8,
            // and only the first chunk gets the main title. A full chunk ends at 144 + 20 + 22 ×
            // 23 = 670.
            agencyPerformance.chunked(22).forEachIndexed { index, chunk ->
                pageNumber += 1
                val page = document.startPage(
                    PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
                )
                val canvas = page.canvas
                drawCorporateHeader(
                    logo, data, reportNumber, totalPages, generatedFooterLabel, ::paint, bold, regular, canvas, pageNumber
                )
                drawAgencyPerformanceOnlyPage(
                    canvas,
                    chunk,
                    ::paint,
                    if (index == 0) "PERFORMANCE ET CONTRÔLE DES AGENCES" else "PERFORMANCE DES AGENCES - SUITE"
                )
                document.finishPage(page)
            }
            // In the split layout, the status, compliance, audit and sign-off sections always get
            // their own final page.
            pageNumber += 1
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            )
            val canvas = page.canvas
            drawCorporateHeader(
                logo, data, reportNumber, totalPages, generatedFooterLabel, ::paint, bold, regular, canvas, pageNumber
            )
            drawAuditOnlyPage(canvas, data, ::paint, generatedFooterLabel)
            document.finishPage(page)
        }

        // Only the agency part of the name is sanitised. The rest keeps its spaces and
        // parentheses. A second report for the same agency on the same day gets the same name, and
        // opening the output stream truncates, so the earlier file is replaced.
        val generatedName = "Rapport Rapid Service (${safeAgencyName(data)}) (${SimpleDateFormat("dd-MM-yyyy", Locale.US).format(generatedNow)})"
        val file = File(context.cacheDir, "$generatedName.pdf")
        // The finally block closes the document whether or not writing succeeds. use closes the
        // file stream first.
        try {
            file.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        return file
    }

    /**
     * Returns a fresh anti-aliased Paint on every call, so callers may change it without affecting
     * other text. isBold only chooses between the two typefaces passed in.
     */
    private fun createPaint(
        bold: Typeface,
        regular: Typeface,
        size: Float,
        color: Int = darkText,
        isBold: Boolean = false,
        align: Paint.Align = Paint.Align.LEFT
    ): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = if (isBold) bold else regular
        textAlign = align
    }

    /**
     * Draws the fixed top band, which every page body starts below (y 114), and then the footer.
     * Every page in generate calls this, so every page also gets its footer and page number.
     */
    private fun drawCorporateHeader(
        logo: Bitmap?,
        data: MoneyTransferReportData,
        reportNumber: String,
        totalPages: Int,
        generatedFooterLabel: String,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint,
        bold: Typeface,
        regular: Typeface,
        canvas: android.graphics.Canvas,
        pageNumber: Int
    ) {
        // The logo is drawn 38 high, and its width follows the aspect ratio but is capped at 105,
        // so it never reaches the company text at x = 139. A 200×100 bitmap gives ratio 2 and a
        // width of 76. A 400×100 bitmap would give 152, so it is drawn into the capped 105-wide
        // box.
        if (logo != null) {
            // coerceAtLeast(1) keeps the ratio finite even for a zero-height bitmap.
            val ratio = logo.width.toFloat() / logo.height.coerceAtLeast(1)
            val h = 38f
            val w = (h * ratio).coerceAtMost(105f)
            canvas.drawBitmap(logo, null, RectF(LEFT, 18f, LEFT + w, 18f + h), Paint(Paint.ANTI_ALIAS_FLAG))
        } else {
            canvas.drawText("RAPID SERVICE", LEFT, 44f, createPaint(bold, regular, 14f, navy, true))
        }

        // Blank address parts are dropped before joining, so a missing city or state leaves no
        // stray ", ". An address that is entirely blank prints a bracketed placeholder instead.
        val companyName = data.company.companyName.ifBlank { "Rapid Service" }
        val companyAddress = listOf(
            data.company.streetAddress,
            data.company.city,
            data.company.state,
            data.company.zipCode,
            data.company.country
        ).filter { it.isNotBlank() }.joinToString(", ")

        canvas.drawText("${companyName.uppercase(Locale.FRENCH)} - ACHATS & FRET", 139f, 23f, createPaint(bold, regular, 7.3f, navy, true))
        // fit measures with a paint of the same size and typeface as the one that draws the text,
        // so the 300-unit limit holds on the page. Longer lines end in "...".
        canvas.drawText(fit("Siège social : ${companyAddress.ifBlank { "[Adresse de l’entreprise]" }}", createPaint(bold, regular, 5.7f), 300f), 139f, 36f, createPaint(bold, regular, 5.7f, darkText))
        canvas.drawText(fit("Tél. : ${data.company.phoneNumber.ifBlank { "[Téléphone principal]" }} | Courriel : ${data.company.userEmail.ifBlank { "[Courriel de l’entreprise]" }}", createPaint(bold, regular, 5.7f), 300f), 139f, 48f, createPaint(bold, regular, 5.7f, darkText))
        canvas.drawText("Site web : www.company.example", 139f, 60f, createPaint(bold, regular, 5.7f, darkText))

        canvas.drawText("RAPPORT N° $reportNumber", RIGHT, 23f, createPaint(bold, regular, 5.5f, muted, true, Paint.Align.RIGHT))
        canvas.drawText("RAPPORT D’ACTIVITÉ DES TRANSFERTS", PAGE_WIDTH / 2f, 82f, createPaint(bold, regular, 13.2f, navy, true, Paint.Align.CENTER))
        // prettyReportDate reformats dates it recognises and passes others through unchanged. The
        // whole line is then fitted to 531, which is just under the 547 content width.
        val periodLine = "${periodFrench(data.period)} | ${prettyReportDate(data.startDateLabel)} - ${prettyReportDate(data.endDateLabel)} | ${scopeUpper(data)}"
        canvas.drawText(fit(periodLine, createPaint(bold, regular, 6.4f, darkText, false, Paint.Align.CENTER), 531f), PAGE_WIDTH / 2f, 98f, createPaint(bold, regular, 6.4f, darkText, false, Paint.Align.CENTER))

        // Navy rule across the full width, with a short orange accent under its left end. Both sit
        // between 108 and 114.
        val divider = Paint().apply { color = navy }
        canvas.drawRect(LEFT, 108f, RIGHT, 109.8f, divider)
        val accent = Paint().apply { color = orange }
        canvas.drawRect(LEFT, 112f, LEFT + 112f, 114f, accent)
        // The footer is drawn from here, which is why this helper needs totalPages and the
        // generated label even though it draws no such text in the header itself.
        drawFooter(canvas, pageNumber, totalPages, generatedFooterLabel, data.generatedBy, paint)
    }

    /**
     * Draws a 2-column by 3-row grid from 124 to 220. Each column is 273.5 wide and each row 32
     * high. Each cell shows a small grey label and a bold value wrapped to at most two lines, and
     * a blank value shows "-".
     */
    private fun drawReportControlGrid(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ) {
        val y0 = 124f
        val h = 96f
        val colW = (RIGHT - LEFT) / 2f
        val rowH = h / 3f
        val bg = Paint().apply { color = Color.WHITE; style = Paint.Style.FILL }
        canvas.drawRect(RectF(LEFT, y0, RIGHT, y0 + h), bg)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.7f }
        canvas.drawRect(RectF(LEFT, y0, RIGHT, y0 + h), strokePaint)
        canvas.drawLine(LEFT + colW, y0, LEFT + colW, y0 + h, strokePaint)
        canvas.drawLine(LEFT, y0 + rowH, RIGHT, y0 + rowH, strokePaint)
        canvas.drawLine(LEFT, y0 + rowH * 2, RIGHT, y0 + rowH * 2, strokePaint)

        val period = periodFrench(data.period)
        fun cell(x: Float, y: Float, label: String, value: String) {
            canvas.drawText(label, x + 10f, y + 12f, paint(5.8f, muted, true, Paint.Align.LEFT))
            drawWrappedText(canvas, value.ifBlank { "-" }, x + 10f, y + 24f, colW - 18f, paint(7.8f, navy, true, Paint.Align.LEFT), 9f, 2)
        }
        cell(LEFT, y0, "TYPE DE RAPPORT", period)
        cell(LEFT + colW, y0, "PÉRIODE", "${prettyReportDate(data.startDateLabel)} - ${prettyReportDate(data.endDateLabel)}")
        cell(LEFT, y0 + rowH, "PÉRIMÈTRE AGENCE", scopeLabelFrench(data))
        // Only DAILY reports state that they cover both sending and pickup activity. All other
        // periods say they are based on the creation date.
        cell(LEFT + colW, y0 + rowH, "BASE DU RAPPORT", if (data.period == MoneyTransferReportPeriod.DAILY) "Activités d’envoi et de retrait sur la journée" else "Date de création des transactions")
        cell(LEFT, y0 + rowH * 2, "GÉNÉRÉ PAR", data.generatedBy.ifBlank { "Administrateur système" })
        cell(LEFT + colW, y0 + rowH * 2, "DEVISE", "USD")
    }

    /**
     * Draws eight cards in a 4-by-2 grid. Each card is (547 - 3 × 7) / 4 = 131.5 wide, so the
     * cards and their three gaps fill the content width. For example, index 5 goes to row 1,
     * column 1, at x = 24 + 138.5 = 162.5 and y = 232 + 64 = 296.
     */
    private fun drawKpiStrip(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ) {
        data class Kpi(val label: String, val value: String, val accent: Int, val fill: Int)

        val top = 232f
        val gap = 7f
        val rowGap = 8f
        val h = 56f
        val cardW = (RIGHT - LEFT - gap * 3f) / 4f

        // Only the remaining-cash card changes colour with its value: green when zero or positive,
        // red when negative.
        val remainingColor = if (data.expectedCashRetained >= 0.0) kpiGreen else kpiRed
        val remainingBg = if (data.expectedCashRetained >= 0.0) kpiGreenBg else kpiRedBg

        val kpis = listOf(
            Kpi("TRANSACTIONS", data.transfers.size.toString(), kpiBlue, kpiBlueBg),
            Kpi("ARGENT REÇU", money(data.cashReceivedForOutgoing), kpiTeal, kpiTealBg),
            Kpi("ARGENT SORTANT", money(data.cashDeliveredToCustomers), kpiRed, kpiRedBg),
            Kpi("ARGENT RESTANT", money(data.expectedCashRetained), remainingColor, remainingBg),
            Kpi("FRAIS PERÇUS", money(data.feeTotal), kpiPurple, kpiPurpleBg),
            Kpi("RETIRÉS", data.completedCount.toString(), kpiGreen, kpiGreenBg),
            Kpi("EN ATTENTE", data.pendingCount.toString(), kpiAmber, kpiAmberBg),
            Kpi("EXCEPTIONS", (data.canceledCount + data.rejectedCount + data.deletedCount).toString(), kpiRed, kpiRedBg)
        )

        kpis.forEachIndexed { index, kpi ->
            val row = index / 4
            val col = index % 4
            val x = LEFT + col * (cardW + gap)
            val y = top + row * (h + rowGap)
            val card = RectF(x, y, x + cardW, y + h)
            canvas.drawRoundRect(card, 4f, 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = kpi.fill })
            canvas.drawRoundRect(card, 4f, 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.65f })
            canvas.drawRoundRect(RectF(x, y, x + 4f, y + h), 3f, 3f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = kpi.accent })
            canvas.drawText(kpi.label, x + 11f, y + 18f, paint(6.0f, muted, true, Paint.Align.LEFT))
            // The larger value size is chosen by matching the label text, so renaming that label
            // silently drops the card to the normal 11.5 size.
            val valueSize = if (kpi.label == "ARGENT RESTANT") 14f else 11.5f
            canvas.drawText(fit(kpi.value, paint(valueSize, kpi.accent, true, Paint.Align.LEFT), cardW - 20f), x + 11f, y + 41f, paint(valueSize, kpi.accent, true, Paint.Align.LEFT))
        }
    }

    /**
     * Draws the 13 header cells, each filled navy with a half-transparent white outline that shows
     * as a separator. Header texts containing "\n" are split into two centred lines.
     */
    private fun drawTransactionTableHeader(
        canvas: android.graphics.Canvas,
        y: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ) {
        val headers = transactionHeaders()
        val widths = transactionWidths()
        var x = LEFT
        headers.forEachIndexed { index, header ->
            val w = widths[index]
            // The fill is drawn before the outline because the outline must stay visible on top of
            // it.
            canvas.drawRect(RectF(x, y, x + w, y + TRANSACTION_HEADER_HEIGHT), Paint().apply { color = navy })
            canvas.drawRect(RectF(x, y, x + w, y + TRANSACTION_HEADER_HEIGHT), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 125; style = Paint.Style.STROKE; strokeWidth = 0.4f })
            drawTableCellText(canvas, header, x, y, w, TRANSACTION_HEADER_HEIGHT, paint(5.35f, Color.WHITE, true, Paint.Align.CENTER), Paint.Align.CENTER, 2)
            x += w
        }
    }

    /**
     * Draws one 28-high row for a transfer. Each value is padded and centred vertically in its
     * column, and status-dependent colours apply only to the status cell. Status checks compare
     * the enum's name as a string.
     */
    private fun drawTransactionRow(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        tx: MoneyTransfer,
        y: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ) {
        val widths = transactionWidths()
        val statusName = tx.status.name
        val fees = tx.feeAmount
        // When totalPaid is zero or negative, the total is rebuilt as amount plus fee. For
        // example, amount 100 and fee 5 with totalPaid 0 print 105.
        val total = if (tx.totalPaid > 0.0) tx.totalPaid else tx.amount + fees
        val from = data.locationsById[tx.senderLocationId]
        val to = data.locationsById[tx.receiverLocationId]

        val fromCell = agencyCell(from, tx.senderCity, tx.senderCountry)
        val toCell = agencyCell(to, tx.receiverCity, tx.receiverCountry)
        // Falls back to the date-only field when there is no date-time. compactDateTime then
        // prints "-" for blank text.
        val initAt = compactDateTime(tx.initiationDateTime.ifBlank { tx.initiationDate })
        // Pickup time and pickup agent are shown only for COMPLETED transfers. Every other status
        // prints "-" even if those fields are filled.
        val pickupAt = if (statusName == "COMPLETED") compactDateTime(tx.pickupDateTime ?: tx.pickupDate ?: "") else "-"
        val sentAgent = shortPersonName(tx.initiatedByName.ifBlank { tx.initiatedByEmail })
        // Takes the first non-blank of: pickup agent name, processedBy, pickup agent email.
        // shortPersonName then shortens whichever is chosen.
        val receivedAgent = if (statusName == "COMPLETED") shortPersonName(tx.pickupAgentName.ifBlank { tx.processedBy }.ifBlank { tx.pickupAgentEmail }) else "-"

        // The order must match transactionHeaders and transactionWidths index for index. The
        // styling below relies on these positions: 0 is the code, 4 and 5 are origin and
        // destination, 6 to 8 are amounts, and 9 is the status.
        val values = listOf(
            tx.pickupCode.ifBlank { "-" },
            initAt,
            tx.senderName.ifBlank { "-" },
            tx.receiverName.ifBlank { "-" },
            fromCell,
            toCell,
            money(tx.amount),
            money(fees),
            money(total),
            statusFrench(statusName),
            sentAgent,
            receivedAgent,
            pickupAt
        )

        var x = LEFT
        values.forEachIndexed { index, value ->
            val w = widths[index]
            val fill = when (index) {
                9 -> statusFill(statusName)
                0 -> lightBlue
                4, 5 -> veryLight
                else -> Color.WHITE
            }
            canvas.drawRect(RectF(x, y, x + w, y + TRANSACTION_ROW_HEIGHT), Paint().apply { color = fill })
            canvas.drawRect(RectF(x, y, x + w, y + TRANSACTION_ROW_HEIGHT), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.45f })

            // Amount columns are right-aligned so the decimal parts line up, and the status is
            // centred in its coloured cell.
            val align = when (index) {
                6, 7, 8 -> Paint.Align.RIGHT
                9 -> Paint.Align.CENTER
                else -> Paint.Align.LEFT
            }
            val color = when (index) {
                9 -> statusTextColor(statusName)
                else -> darkText
            }
            // The code and status are bold at 6.15, and the amounts are slightly smaller at 5.75
            // to fit narrow columns such as the 28-wide fee column.
            val size = if (index == 0 || index == 9) 6.15f else if (index in intArrayOf(6,7,8)) 5.75f else 6.0f
            val isBold = index == 0 || index == 9
            // Name columns may use three lines. At size 6.0 the line height is 7.25, so three
            // lines take 21.75 of the 28-unit row height.
            val lines = when (index) {
                2, 3 -> 3
                1, 4, 5, 10, 11, 12 -> 2
                else -> 1
            }
            drawTableCellText(canvas, value, x, y, w, TRANSACTION_ROW_HEIGHT, paint(size, color, isBold, align), align, lines)
            x += w
        }
    }

    /**
     * Full-width, 36-high placeholder row with centred grey text. On page one it spans 402 to 438,
     * and nothing follows it.
     */
    private fun drawNoTransactionsRow(
        canvas: android.graphics.Canvas,
        y: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ) {
        val h = 36f
        canvas.drawRect(RectF(LEFT, y, RIGHT, y + h), Paint().apply { color = veryLight })
        canvas.drawRect(RectF(LEFT, y, RIGHT, y + h), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.6f })
        canvas.drawText("Aucune transaction d’achats et de fret n’a été trouvée pour cette période et ce périmètre d’agence.", PAGE_WIDTH / 2f, y + 22f, paint(7.0f, muted, false, Paint.Align.CENTER))
    }

    /**
     * Single-page layout where each section starts where the previous one returned. With two
     * agencies: the table ends at 142 + 20 + 46 = 208, the status table at 374, the identity block
     * at 438, the compliance box at 592, the audit grid at 618 + 132 = 750, and the sign-off at
     * 764 + 50 = 814. That is just above the footer rule at 817.
     */
    private fun drawManagementSummaryPage(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        agencyPerformance: List<AgencyPerformance>,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint,
        generatedFooterLabel: String
    ) {
        val top = 132f
        canvas.drawText("PERFORMANCE ET CONTRÔLE DES AGENCES", LEFT, top, paint(10.2f, navy, true, Paint.Align.LEFT))
        var y = drawAgencyPerformanceTable(canvas, agencyPerformance, top + 10f, paint) + 16f
        y = drawStatusControlTable(canvas, data, LEFT, y, RIGHT - LEFT, paint) + 10f
        y = drawReportIdentityBlock(canvas, data, y, paint) + 12f
        y = drawComplianceReview(canvas, data, LEFT, y, RIGHT - LEFT, paint) + 18f
        canvas.drawText("CONTRÔLE DU RAPPORT / INFORMATIONS D’AUDIT", LEFT, y, paint(9.8f, navy, true, Paint.Align.LEFT))
        y = drawAuditGrid(canvas, data, y + 8f, paint, generatedFooterLabel) + 14f
        drawSignOff(canvas, data, y, paint, generatedFooterLabel)
    }

    /**
     * One page of the agency table under the given title. The returned end y is not needed because
     * nothing else is drawn on this page.
     */
    private fun drawAgencyPerformanceOnlyPage(
        canvas: android.graphics.Canvas,
        agencyPerformance: List<AgencyPerformance>,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint,
        title: String
    ) {
        val top = 132f
        canvas.drawText(title, LEFT, top, paint(10.2f, navy, true, Paint.Align.LEFT))
        drawAgencyPerformanceTable(canvas, agencyPerformance, top + 12f, paint)
    }

    /**
     * Final page of the split layout, using the same section order as the summary page but with
     * slightly larger gaps. It ends at 743 (status table 144 to 294, identity block 304 to 358,
     * compliance box 372 to 514, audit grid 543 to 675, sign-off 693 to 743).
     */
    private fun drawAuditOnlyPage(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint,
        generatedFooterLabel: String
    ) {
        val top = 132f
        canvas.drawText("STATUT, CONFORMITÉ ET REVUE DE GESTION", LEFT, top, paint(10.2f, navy, true, Paint.Align.LEFT))
        var y = drawStatusControlTable(canvas, data, LEFT, top + 12f, RIGHT - LEFT, paint) + 10f
        y = drawReportIdentityBlock(canvas, data, y, paint) + 14f
        y = drawComplianceReview(canvas, data, LEFT, y, RIGHT - LEFT, paint) + 20f
        canvas.drawText("CONTRÔLE DU RAPPORT / INFORMATIONS D’AUDIT", LEFT, y, paint(9.8f, navy, true, Paint.Align.LEFT))
        y = drawAuditGrid(canvas, data, y + 9f, paint, generatedFooterLabel) + 18f
        drawSignOff(canvas, data, y, paint, generatedFooterLabel)
    }

    /**
     * Draws a light-blue 20-high header and then one 23-high row per agency, and returns the y
     * just below the last row. For example, 8 agencies drawn from top 144 return 144 + 20 + 184 =
     * 348.
     */
    private fun drawAgencyPerformanceTable(
        canvas: android.graphics.Canvas,
        agencies: List<AgencyPerformance>,
        top: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ): Float {
        val widths = floatArrayOf(58f, 116f, 66f, 90f, 55f, 65f, 97f)
        val headers = arrayOf("Agence", "Localisation", "Transactions", "Montant envoyé", "Retirés", "En attente", "Frais")
        val h = 20f
        val rowH = 23f
        var x = LEFT
        headers.forEachIndexed { i, header ->
            canvas.drawRect(RectF(x, top, x + widths[i], top + h), Paint().apply { color = lightBlue })
            canvas.drawRect(RectF(x, top, x + widths[i], top + h), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.5f })
            canvas.drawText(header, x + 6f, top + 13.2f, paint(6.0f, darkText, true, Paint.Align.LEFT))
            x += widths[i]
        }
        var y = top + h
        agencies.forEach { a ->
            val cells = listOf(a.agencyCode, a.location, a.transactions.toString(), money(a.sentAmount), a.picked.toString(), a.pending.toString(), money(a.fees))
            var xx = LEFT
            cells.forEachIndexed { i, value ->
                canvas.drawRect(RectF(xx, y, xx + widths[i], y + rowH), Paint().apply { color = Color.WHITE })
                canvas.drawRect(RectF(xx, y, xx + widths[i], y + rowH), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.45f })
                // Cell text is never wrapped here. It is cut to a single line, 10 narrower than
                // the column, with "...".
                canvas.drawText(fit(value.ifBlank { "-" }, paint(6.1f, darkText, false, Paint.Align.LEFT), widths[i] - 10f), xx + 6f, y + 15f, paint(6.1f, darkText, false, Paint.Align.LEFT))
                xx += widths[i]
            }
            y += rowH
        }
        // An empty list still draws a 28-high placeholder row, so the table keeps a body and the
        // returned y moves past it.
        if (agencies.isEmpty()) {
            canvas.drawRect(RectF(LEFT, y, RIGHT, y + 28f), Paint().apply { color = Color.WHITE })
            canvas.drawRect(RectF(LEFT, y, RIGHT, y + 28f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.5f })
            canvas.drawText("Aucune activité d’agence pour cette période.", LEFT + 8f, y + 17f, paint(6.0f, muted, false, Paint.Align.LEFT))
            y += 28f
        }
        return y
    }

    /**
     * Draws a five-row status table with column widths in proportion 42/18/23/17 of the given
     * width. It returns the y below the last row, which is top + 20 + 5 × 26 = top + 150.
     */
    private fun drawStatusControlTable(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        x0: Float,
        top: Float,
        width: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ): Float {
        val widths = floatArrayOf(width * 0.42f, width * 0.18f, width * 0.23f, width * 0.17f)
        val headers = arrayOf("Statut", "Nombre", "Valeur", "Note de contrôle")
        // Counts come from the data's count fields. Only the completed and pending rows show a
        // value, and the pending value is summed here from transfers whose status name is PENDING.
        val rows = listOf(
            arrayOf("Retiré / terminé", data.completedCount.toString(), money(data.completedPrincipalTotal), "Fonds remis avec succès"),
            arrayOf("En attente / non retiré", data.pendingCount.toString(), money(data.transfers.filter { it.status.name == "PENDING" }.sumOf { it.amount }), "Suivi requis"),
            arrayOf("Annulé", data.canceledCount.toString(), "-", "Vérifier les motifs d’annulation"),
            arrayOf("Rejeté", data.rejectedCount.toString(), "-", "Exception de conformité / vérification"),
            arrayOf("Supprimé", data.deletedCount.toString(), "-", "Conservé uniquement pour l’audit")
        )
        val h = 20f
        val rowH = 26f
        var x = x0
        headers.forEachIndexed { i, header ->
            canvas.drawRect(RectF(x, top, x + widths[i], top + h), Paint().apply { color = Color.rgb(255, 245, 226) })
            canvas.drawRect(RectF(x, top, x + widths[i], top + h), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.45f })
            canvas.drawText(header, x + 5f, top + 13.2f, paint(6.0f, darkText, true, Paint.Align.LEFT))
            x += widths[i]
        }
        var y = top + h
        rows.forEach { row ->
            var xx = x0
            row.forEachIndexed { i, value ->
                canvas.drawRect(RectF(xx, y, xx + widths[i], y + rowH), Paint().apply { color = Color.WHITE })
                canvas.drawRect(RectF(xx, y, xx + widths[i], y + rowH), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.45f })
                drawTableCellText(canvas, value, xx, y, widths[i], rowH, paint(6.0f, darkText, false, Paint.Align.LEFT), Paint.Align.LEFT, 2)
                xx += widths[i]
            }
            y += rowH
        }
        return y
    }

    private fun drawComplianceReview(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        x: Float,
        top: Float,
        width: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ): Float {
        val h = 142f
        canvas.drawRect(RectF(x, top, x + width, top + h), Paint().apply { color = Color.WHITE })
        canvas.drawRect(RectF(x, top, x + width, top + 30f), Paint().apply { color = veryLight })
        canvas.drawRect(RectF(x, top, x + width, top + h), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })
        canvas.drawLine(x, top + 30f, x + width, top + 30f, Paint().apply { color = border; strokeWidth = 0.5f })
        canvas.drawText("CONFORMITÉ / REVUE DE GESTION", x + 8f, top + 19f, paint(7.0f, darkText, false, Paint.Align.LEFT))
        val items = listOf(
            "- Confirmer que les exceptions et transactions rejetées ont un motif documenté.",
            "- Vérifier que les transactions annulées et supprimées restent visibles dans la piste d’audit.",
            "- Rapprocher les montants envoyés, frais et retraits avec les totaux de clôture des caisses/agences.",
            "- Examiner les transferts en attente non réclamés au-delà du délai autorisé."
        )
        var y = top + 49f
        items.forEach { item ->
            drawWrappedText(canvas, item, x + 8f, y, width - 16f, paint(6.15f, darkText, false, Paint.Align.LEFT), 8f, 2)
            y += 18f
        }
        // maxOfOrNull yields null for an empty list, so a report with no transfers shows 0 as the
        // highest transfer.
        val highest = data.transfers.maxOfOrNull { it.amount } ?: 0.0
        canvas.drawLine(x, top + h - 30f, x + width, top + h - 30f, Paint().apply { color = border; strokeWidth = 0.45f })
        canvas.drawText("Transactions en exception : ${data.canceledCount + data.rejectedCount + data.deletedCount}", x + 8f, top + h - 16f, paint(6.0f, darkText, false, Paint.Align.LEFT))
        canvas.drawText("Transferts en attente : ${data.pendingCount}", x + 8f, top + h - 6f, paint(6.0f, darkText, false, Paint.Align.LEFT))
        canvas.drawText("Transfert le plus élevé : ${money(highest)}", x + width / 2f, top + h - 11f, paint(6.0f, darkText, false, Paint.Align.LEFT))
        return top + h
    }

    /**
     * Centred 54-high banner. Unlike the header, it prints the start, end and generated labels
     * exactly as supplied, without reformatting them.
     */
    private fun drawReportIdentityBlock(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        top: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ): Float {
        val h = 54f
        canvas.drawRect(RectF(LEFT, top, RIGHT, top + h), Paint().apply { color = veryLight })
        canvas.drawRect(RectF(LEFT, top, RIGHT, top + h), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })
        // With a selected agency, its non-blank number, name, city and country are joined with " •
        // ". Without one, agencyScopeLabel is used, and a blank result falls back to a placeholder
        // in the line below.
        val agencyLabel = data.agency?.let { listOf(it.locationNumber, it.name, it.city, it.country).filter { s -> s.isNotBlank() }.joinToString(" • ") } ?: data.agencyScopeLabel
        val manager = data.generatedBy.ifBlank { "Utilisateur non défini" }
        canvas.drawText("AGENCE : ${agencyLabel.ifBlank { "Agence non définie" }}", PAGE_WIDTH / 2f, top + 17f, paint(7.2f, darkText, true, Paint.Align.CENTER))
        canvas.drawText("MANAGER / UTILISATEUR : $manager", PAGE_WIDTH / 2f, top + 31f, paint(6.4f, muted, false, Paint.Align.CENTER))
        canvas.drawText("PÉRIODE : ${data.startDateLabel} - ${data.endDateLabel} | GÉNÉRÉ : ${data.generatedAtLabel}", PAGE_WIDTH / 2f, top + 44f, paint(5.8f, muted, false, Paint.Align.CENTER))
        return top + h
    }

    /**
     * The agency part of the file name, written and printed in the audit grid: reduced to ASCII
     * letters, digits, "_" and "-". Every other character, including accented letters and spaces,
     * becomes "-", and the result is capped at 32 characters.
     */
    private fun safeAgencyName(data: MoneyTransferReportData): String =
        (data.agency?.let { it.locationNumber.ifBlank { it.name }.ifBlank { "AGENCE" } }
            ?: "TOUTES-AGENCES").replace(Regex("[^A-Za-z0-9_-]"), "-").take(32)

    /**
     * Draws a 2-by-3 grid of 44-high cells and returns top + 132. Each value is wrapped to at most
     * two lines at 7.5 spacing.
     */
    private fun drawAuditGrid(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        top: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint,
        generatedLabel: String
    ): Float {
        val colW = (RIGHT - LEFT) / 2f
        val rowH = 44f
        val h = rowH * 3f
        canvas.drawRect(RectF(LEFT, top, RIGHT, top + h), Paint().apply { color = veryLight })
        canvas.drawRect(RectF(LEFT, top, RIGHT, top + h), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })
        canvas.drawLine(LEFT + colW, top, LEFT + colW, top + h, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })
        for (i in 1..2) canvas.drawLine(LEFT, top + rowH * i, RIGHT, top + rowH * i, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })

        fun cell(x: Float, y: Float, label: String, value: String) {
            canvas.drawText(label, x + 8f, y + 16f, paint(5.9f, muted, true, Paint.Align.LEFT))
            drawWrappedText(canvas, value, x + 8f, y + 27f, colW - 16f, paint(6.1f, darkText, false, Paint.Align.LEFT), 7.5f, 2)
        }
        // The file name is rebuilt from the same pattern generate uses, with the agency part run
        // through the same safeAgencyName.
        val fileName = "Rapport Rapid Service (${safeAgencyName(data)}) (${SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date())}).pdf"
        cell(LEFT, top, "Filtre agence", if (data.agency == null) "Toutes les agences (administrateur)" else data.agencyScopeLabel)
        cell(LEFT + colW, top, "Filtre de statut", "Tous les statuts de transaction inclus")
        cell(LEFT, top + rowH, "Transactions supprimées", "Incluses pour la traçabilité d’audit ; jamais exclues silencieusement")
        cell(LEFT + colW, top + rowH, "Source des données", "Base de données des transferts Rapid Service")
        cell(LEFT, top + rowH * 2, "Horodatage du rapport", generatedLabel)
        cell(LEFT + colW, top + rowH * 2, "Nom du fichier", fileName)
        return top + h
    }

    /**
     * Draws a 50-high box split into three 182.33-wide columns, with a rule at top + 28 between
     * the signature line and the date line. Only the preparer column is filled in. The other two
     * print blank lines for handwriting.
     */
    private fun drawSignOff(
        canvas: android.graphics.Canvas,
        data: MoneyTransferReportData,
        top: Float,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint,
        generatedLabel: String
    ) {
        val colW = (RIGHT - LEFT) / 3f
        val h = 50f
        canvas.drawRect(RectF(LEFT, top, RIGHT, top + h), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })
        canvas.drawLine(LEFT + colW, top, LEFT + colW, top + h, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })
        canvas.drawLine(LEFT + colW * 2, top, LEFT + colW * 2, top + h, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })
        canvas.drawLine(LEFT, top + 28f, RIGHT, top + 28f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = 0.55f })
        canvas.drawText("Préparé par : ${data.generatedBy.ifBlank { "Administrateur système" }}", LEFT + 8f, top + 18f, paint(5.7f, darkText, false, Paint.Align.LEFT))
        canvas.drawText("Vérifié par : ____________________", LEFT + colW + 8f, top + 18f, paint(5.7f, darkText, false, Paint.Align.LEFT))
        canvas.drawText("Approuvé par : ____________________", LEFT + colW * 2 + 8f, top + 18f, paint(5.7f, darkText, false, Paint.Align.LEFT))
        canvas.drawText("Généré : $generatedLabel", LEFT + 8f, top + 44f, paint(5.0f, muted, false, Paint.Align.LEFT))
        canvas.drawText("Date : ______________", LEFT + colW + 8f, top + 44f, paint(5.0f, muted, false, Paint.Align.LEFT))
        canvas.drawText("Date : ______________", LEFT + colW * 2 + 8f, top + 44f, paint(5.0f, muted, false, Paint.Align.LEFT))
    }

    /**
     * Draws the rule at 817 and three texts on the 831 baseline: left-aligned origin text, centred
     * confidentiality mark, and right-aligned page counter.
     */
    private fun drawFooter(
        canvas: android.graphics.Canvas,
        pageNumber: Int,
        totalPages: Int,
        generatedLabel: String,
        generatedBy: String,
        paint: (Float, Int, Boolean, Paint.Align) -> Paint
    ) {
        canvas.drawLine(LEFT, FOOTER_LINE_Y, RIGHT, FOOTER_LINE_Y, Paint().apply { color = border; strokeWidth = 0.55f })
        // The left text is fitted to 190 wide so it cannot run into the centred mark at x = 297.5.
        canvas.drawText(fit("Rapid Service | Généré $generatedLabel | ${generatedBy.ifBlank { "Administrateur système" }}", paint(4.3f, muted, false, Paint.Align.LEFT), 190f), LEFT, FOOTER_TEXT_Y, paint(4.3f, muted, false, Paint.Align.LEFT))
        canvas.drawText("CONFIDENTIEL - RAPPORT INTERNE", PAGE_WIDTH / 2f, FOOTER_TEXT_Y, paint(4.8f, navy, true, Paint.Align.CENTER))
        canvas.drawText("Page $pageNumber / $totalPages", RIGHT, FOOTER_TEXT_Y, paint(4.4f, muted, false, Paint.Align.RIGHT))
    }

    /**
     * Builds the rows of the agency table. With a selected agency it returns one row. Without one
     * it returns one row per sender location, sorted by code and then by location text.
     */
    private fun buildAgencyPerformance(data: MoneyTransferReportData): List<AgencyPerformance> {
        // No transfers means no rows, which sends generate down the single summary page and shows
        // the table's placeholder row.
        if (data.transfers.isEmpty()) return emptyList()
        val selectedAgency = data.agency
        // Counts only transfers sent from the selected agency. If none match, every transfer in
        // the data is counted instead, so the row is never empty while transfers exist.
        if (selectedAgency != null) {
            val sent = data.transfers.filter { it.senderLocationId == selectedAgency.id }
            val basis = sent.ifEmpty { data.transfers }
            val code = selectedAgency.locationNumber.ifBlank { selectedAgency.name.ifBlank { "AGENCE" } }
            return listOf(
                AgencyPerformance(
                    agency = selectedAgency,
                    agencyCode = code,
                    location = (listOf(selectedAgency.city, selectedAgency.country).filter { it.isNotBlank() }.joinToString(", ").ifBlank { selectedAgency.name }),
                    transactions = basis.size,
                    sentAmount = basis.sumOf { it.amount },
                    picked = basis.count { it.status.name == "COMPLETED" },
                    pending = basis.count { it.status.name == "PENDING" },
                    fees = basis.filterNot { it.status.name in setOf("CANCELED", "REJECTED", "DELETED") }.sumOf { it.feeAmount }
                )
            )
        }
        // Transfers with a null sender location are grouped under the empty key. When the lookup
        // finds no location for a group, its code becomes "NON-ASSIGNÉE" and its place text comes
        // from the group's first transfer.
        return data.transfers.groupBy { it.senderLocationId ?: "" }
            .map { (senderId, rows) ->
                val location = data.locationsById[senderId]
                // The code is the location number if it is non-blank, otherwise the location name,
                // otherwise the unassigned label.
                val code = location?.locationNumber?.takeIf { it.isNotBlank() } ?: location?.name?.takeIf { it.isNotBlank() } ?: "NON-ASSIGNÉE"
                val loc = location?.let { listOf(it.city, it.country).filter { s -> s.isNotBlank() }.joinToString(", ").ifBlank { it.name } }
                    ?: listOf(rows.firstOrNull()?.senderCity ?: "", rows.firstOrNull()?.senderCountry ?: "").filter { s -> s.isNotBlank() }.joinToString(", ")
                        .ifBlank { "Localisation inconnue" }
                AgencyPerformance(
                    agency = location,
                    agencyCode = code,
                    location = loc,
                    transactions = rows.size,
                    sentAmount = rows.sumOf { it.amount },
                    picked = rows.count { it.status.name == "COMPLETED" },
                    pending = rows.count { it.status.name == "PENDING" },
                    fees = rows.filterNot { it.status.name in setOf("CANCELED", "REJECTED", "DELETED") }.sumOf { it.feeAmount }
                )
            }
            .sortedWith(compareBy<AgencyPerformance> { it.agencyCode }.thenBy { it.location })
    }

    /**
     * Worked examples: 0 or 14 transfers give 1 page, 15 to 37 give 2, and 38 give 1 + ceil(24 /
     * 23) = 3. An empty report still counts its first page.
     */
    private fun transactionPageCount(total: Int): Int {
        if (total <= FIRST_PAGE_ROWS) return 1
        return 1 + ceil((total - FIRST_PAGE_ROWS) / CONTINUATION_PAGE_ROWS.toDouble()).toInt()
    }

    /**
     * Thirteen headers, in the same order as transactionWidths and the values built in
     * drawTransactionRow. An embedded "\n" forces a two-line header.
     */
    private fun transactionHeaders(): Array<String> = arrayOf(
        "CODE\nRETRAIT", "DATE\nENVOI", "EXPÉDITEUR", "DESTINATAIRE", "ORIGINE", "DEST.",
        "MONTANT", "FRAIS", "TOTAL", "STATUT", "AGENT\nORIG.", "AGENT\nRETRAIT", "DATE\nRETRAIT"
    )

    /**
     * The widths add up to 547, the full content width from LEFT to RIGHT.
     */
    private fun transactionWidths(): FloatArray = floatArrayOf(44f, 41f, 58f, 58f, 34f, 34f, 39f, 28f, 39f, 42f, 40f, 40f, 50f)

    /**
     * Status names are matched as strings. Any status not listed gets a white cell, dark text, and
     * the generic label from statusFrench.
     */
    private fun statusFill(status: String): Int = when (status) {
        "COMPLETED" -> Color.rgb(231, 246, 237)
        "PENDING" -> Color.rgb(255, 247, 228)
        "CANCELED", "REJECTED" -> Color.rgb(253, 235, 235)
        "DELETED" -> Color.rgb(236, 239, 244)
        else -> Color.WHITE
    }

    private fun statusTextColor(status: String): Int = when (status) {
        "COMPLETED" -> Color.rgb(33, 111, 67)
        "PENDING" -> Color.rgb(147, 94, 0)
        "CANCELED", "REJECTED" -> Color.rgb(163, 45, 45)
        "DELETED" -> Color.rgb(85, 92, 105)
        else -> darkText
    }

    /**
     * Statuses without a French label are shown in readable form: FOO_BAR becomes "Foo bar".
     */
    private fun statusFrench(status: String): String = when (status) {
        "COMPLETED" -> "Retiré"
        "PENDING" -> "En attente"
        "CANCELED" -> "Annulé"
        "REJECTED" -> "Rejeté"
        "DELETED" -> "Supprimé"
        else -> status.replace('_', ' ').lowercase(Locale.FRENCH).replaceFirstChar { it.titlecase(Locale.FRENCH) }
    }

    /**
     * A known agency gives two lines, code (or name) over city (or name). Without one, the cell
     * shows the city, or the country when the city is blank. If everything is blank it shows "-".
     */
    private fun agencyCell(location: com.melnovo.rs.agency.AgencyLocation?, city: String, country: String): String {
        return if (location != null) {
            listOf(location.locationNumber.ifBlank { location.name }, location.city.ifBlank { location.name })
                .filter { it.isNotBlank() }.joinToString("\n").ifBlank { "-" }
        } else {
            listOf(city.ifBlank { country }).filter { it.isNotBlank() }.joinToString("\n").ifBlank { "-" }
        }
    }

    /**
     * This when is used as an expression over the enum, so it must stay exhaustive, and adding a
     * period to the enum will not compile until a label is added here.
     */
    private fun periodFrench(period: MoneyTransferReportPeriod): String = when (period) {
        MoneyTransferReportPeriod.DAILY -> "Journalier"
        MoneyTransferReportPeriod.WEEKLY -> "Hebdomadaire"
        MoneyTransferReportPeriod.MONTHLY -> "Mensuel"
        MoneyTransferReportPeriod.YEARLY -> "Annuel"
    }

    /**
     * Scope text for the control grid. Any selected agency uses the caller's agencyScopeLabel as
     * given.
     */
    private fun scopeLabelFrench(data: MoneyTransferReportData): String = if (data.agency == null) "Toutes les agences" else data.agencyScopeLabel

    /**
     * Short upper-case scope for the header line: the agency number, or its name when the number
     * is blank.
     */
    private fun scopeUpper(data: MoneyTransferReportData): String = data.agency?.let { it.locationNumber.ifBlank { it.name }.uppercase(Locale.FRENCH) } ?: "TOUTES LES AGENCES"

    /**
     * Tries the first drawable and then the second if decoding returns null. Any exception gives
     * null, and the header then prints its text title.
     */
    private fun loadLogo(context: Context): Bitmap? = try {
        BitmapFactory.decodeResource(context.resources, R.drawable.rapidservicelogo)
            ?: BitmapFactory.decodeResource(context.resources, R.drawable.pgclogo)
    } catch (_: Exception) {
        null
    }

    /**
     * An email keeps its local part, up to 16 characters ("ab.cd@host" becomes "ab.cd"). A single
     * word is cut to 18 characters. Several words become the first initial plus the last word, so
     * "alpha beta gamma" becomes "A. gamma", also capped at 18.
     */
    private fun shortPersonName(value: String): String {
        if (value.isBlank()) return "-"
        val clean = value.trim()
        if (clean.contains('@')) return clean.substringBefore('@').take(16)
        val parts = clean.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (parts.size == 1) return parts.first().take(18)
        return "${parts.first().take(1).uppercase(Locale.US)}. ${parts.last()}".take(18)
    }

    /**
     * Tries three input patterns in strict mode and writes the first match as day, French month
     * abbreviation and year. Blank or unrecognised text is returned trimmed but otherwise
     * unchanged.
     */
    private fun prettyReportDate(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return text
        val patterns = listOf("dd-MM-yyyy", "yyyy-MM-dd", "dd/MM/yyyy")
        for (pattern in patterns) {
            try {
                val input = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                val date = input.parse(text) ?: continue
                return SimpleDateFormat("dd MMM yyyy", Locale.FRENCH).format(date)
            } catch (_: Exception) {}
        }
        return text
    }

    /**
     * DateFormat.parse(String) may stop before the end of the text. The first pattern therefore
     * also accepts text with seconds and simply ignores them, which costs nothing because the
     * output shows only hours and minutes.
     */
    private fun prettyGeneratedDate(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return text
        val patterns = listOf("dd-MM-yyyy HH:mm", "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
        for (pattern in patterns) {
            try {
                val input = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                val date = input.parse(text) ?: continue
                return SimpleDateFormat("dd MMM yyyy HH:mm", Locale.FRENCH).format(date)
            } catch (_: Exception) {}
        }
        return text
    }

    /**
     * Patterns with a time come before date-only ones because parse may stop before the end of the
     * text: a date-only pattern tried first would accept a date-time and drop its time. Matches
     * with a time print as two lines, date over time.
     */
    private fun compactDateTime(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "-"
        val patterns = listOf("dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd-MM-yyyy", "yyyy-MM-dd")
        for (pattern in patterns) {
            try {
                val input = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                val date = input.parse(text) ?: continue
                return if (pattern.contains("HH")) {
                    SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(date) + "\n" + SimpleDateFormat("HH:mm", Locale.FRENCH).format(date)
                } else {
                    SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(date)
                }
            } catch (_: Exception) {}
        }
        // Text that no pattern matches is shown on one line with "T" replaced by a space and the
        // length capped at 16.
        return text.replace('T', ' ').take(16)
    }

    /**
     * Wraps the value to the cell width and centres the lines vertically. Horizontal placement
     * follows align. The paint must use the same alignment, because drawText anchors at drawX.
     */
    private fun drawTableCellText(
        canvas: android.graphics.Canvas,
        value: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        paint: Paint,
        align: Paint.Align,
        maxLines: Int
    ) {
        val padding = 2.8f
        // Blank values print "-". Wrapping uses the cell width less 5.5, so the text stays inside
        // the 2.8 padding on either side.
        val lines = wrapCellLines(value.ifBlank { "-" }, paint, width - 5.5f, maxLines)
        val lineHeight = paint.textSize + 1.25f
        val total = lines.size * lineHeight
        // Worked example for a 24-high header at size 5.35: the line height is 6.6, two lines take
        // 13.2, and the first baseline is at y + 5.4 + 5.35 = y + 10.75.
        var yy = y + (height - total) / 2f + paint.textSize
        val drawX = when (align) {
            Paint.Align.RIGHT -> x + width - padding
            Paint.Align.CENTER -> x + width / 2f
            else -> x + padding
        }
        lines.forEach { line ->
            canvas.drawText(line, drawX, yy, paint)
            yy += lineHeight
        }
    }

    // Word-wraps text (honouring explicit line breaks) into at most maxLines lines, truncating with "...".
    private fun wrapCellLines(value: String, paint: Paint, maxWidth: Float, maxLines: Int): List<String> {
        val segments = value.split("\n")
        val lines = mutableListOf<String>()
        for (segment in segments) {
            if (lines.size >= maxLines) break
            val words = segment.split(Regex("\\s+")).filter { it.isNotBlank() }
            // A blank segment, such as the empty half of "A\n", still takes a line and shows "-".
            if (words.isEmpty()) {
                lines.add("-")
                continue
            }
            var current = ""
            for ((i, word) in words.withIndex()) {
                val next = if (current.isBlank()) word else "$current $word"
                // Words are added while the joined line fits. A single word wider than the line is
                // cut with fit before it starts a new line.
                if (paint.measureText(next) <= maxWidth) {
                    current = next
                } else {
                    if (current.isNotBlank()) lines.add(current)
                    current = fit(word, paint, maxWidth)
                    // The words left join the last line, which is then cut with "..." below.
                    if (lines.size >= maxLines) { lines[lines.lastIndex] += " " + words.drop(i).joinToString(" "); current = ""; break }
                }
            }
            if (current.isNotBlank() && lines.size < maxLines) lines.add(current)
        }
        if (lines.isEmpty()) lines.add("-")
        // The last line is trimmed only once the limit is reached, and "..." appears only if that
        // line is actually too wide.
        if (lines.size == maxLines) {
            lines[lines.lastIndex] = fit(lines.last(), paint, maxWidth)
        }
        return lines.take(maxLines)
    }

    /**
     * Unlike drawTableCellText, this does no vertical centring. y is the first baseline and each
     * further line is lineHeight lower.
     */
    private fun drawWrappedText(canvas: android.graphics.Canvas, text: String, x: Float, y: Float, maxWidth: Float, paint: Paint, lineHeight: Float, maxLines: Int) {
        val lines = wrapCellLines(text, paint, maxWidth, maxLines)
        lines.forEachIndexed { index, line ->
            canvas.drawText(line, x, y + index * lineHeight, paint)
        }
    }

    /**
     * Uses French grouping with a decimal comma and two decimals, followed by " $". 1234.5 becomes
     * "1 234,50 $". The narrow no-break space used as the grouping character, if the locale data
     * supplies it, is turned into a plain space.
     */
    private fun money(value: Double): String = "${String.format(Locale.FRANCE, "%,.2f", value).replace('\u202f', ' ')} $"

    /**
     * Removes one character at a time until the text plus "..." fits. It stops at three
     * characters, so a very narrow width can still get a result wider than maxWidth.
     */
    private fun fit(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var out = text
        while (out.length > 3 && paint.measureText("$out...") > maxWidth) out = out.dropLast(1)
        return "$out..."
    }

    /**
     * One row of the agency table. agency is null when a sender location id has no entry in
     * locationsById.
     */
    internal data class AgencyPerformance(
        val agency: com.melnovo.rs.agency.AgencyLocation?,
        val agencyCode: String,
        val location: String,
        val transactions: Int,
        val sentAmount: Double,
        val picked: Int,
        val pending: Int,
        val fees: Double
    )
}
