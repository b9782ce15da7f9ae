/*
 * Draws a one-page money transfer receipt onto an Android Canvas and saves it in the app cache,
 * either as a PDF page or as a PNG bitmap. Both public entry points hand their canvas to
 * renderReceipt. It lays the sections out from top to bottom in a fixed logical coordinate space,
 * moving a running y offset down after each one. The caller's canvas scale maps that space onto
 * the real output size. The section drawers share helpers for cards, fitted text, wrapped fields
 * and bitmaps, and text and shape paints come from small factory helpers that return a new Paint
 * per call. The logo, proof images and QR code are loaded while drawing, and a load that fails
 * leaves a blank or text-only area instead of an error.
 */
package com.melnovo.rs.moneytransfer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.R
import com.melnovo.rs.TransferStatus
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TransferReceiptPdfGenerator {
    /**
     * Output page size in PDF points; 595 by 842 is the A4 size. generate scales by 595/794 ≈
     * 0.749 horizontally and 842/1123 ≈ 0.750 vertically, so every draw method works in the 794 by
     * 1123 logical space below.
     */
    private const val PDF_WIDTH = 595
    private const val PDF_HEIGHT = 842
    /**
     * Margins, column widths and the header's right edge are all derived from LOGICAL_WIDTH, so
     * changing it reflows the whole layout.
     */
    private const val LOGICAL_WIDTH = 794f
    private const val LOGICAL_HEIGHT = 1123f
    /**
     * PNG output multiplies the logical page by this factor: 794 × 2 = 1588 by 1123 × 2 = 2246
     * pixels.
     */
    private const val PNG_SCALE = 2f

    /**
     * Shared palette: navy and orange are accents, ink is used for field values, muted for labels
     * and secondary text, and line for borders and dividers.
     */
    private val navy = Color.rgb(10, 37, 145)
    private val orange = Color.rgb(255, 139, 0)
    private val ink = Color.rgb(16, 24, 47)
    private val muted = Color.rgb(52, 65, 92)
    private val line = Color.rgb(214, 223, 236)
    /**
     * Base text sizes in logical units; drawField lets labels and values shrink to no less than
     * 75% of these sizes.
     */
    private const val PARTY_TITLE_SIZE = 11.5f
    private const val SECTION_TITLE_SIZE = 12f
    private const val FIELD_LABEL_SIZE = 7.5f
    private const val FIELD_VALUE_SIZE = 10.5f

    /**
     * The phone may hold two numbers joined by " / ", which the header splits apart again.
     */
    private data class OfficeContact(val label: String, val phone: String, val address: String)

    /**
     * Builds a single-page PDF. The canvas scale is applied between save and restore and before
     * finishPage, because the page canvas is only usable until finishPage. writeTo has to run
     * before close. The file goes into the cache directory under suggestedFileBase, so a later
     * receipt with the same name and date replaces the earlier file.
     */
    fun generate(
        context: Context,
        transfer: MoneyTransfer,
        fee: Double,
        totalPaid: Double,
        generatedBy: String = "MoneyDesk",
        receiptTitle: String? = null
    ): File {
        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PDF_WIDTH, PDF_HEIGHT, 1).create()
        val page = document.startPage(pageInfo)
        page.canvas.save()
        /**
         * Maps logical units to points, so renderReceipt's 794-wide layout fills the 595-point
         * page.
         */
        page.canvas.scale(PDF_WIDTH / LOGICAL_WIDTH, PDF_HEIGHT / LOGICAL_HEIGHT)
        renderReceipt(context, page.canvas, transfer, fee, totalPaid, receiptTitle)
        page.canvas.restore()
        document.finishPage(page)

        val fileBase = suggestedFileBase(transfer)
        val file = File(context.cacheDir, "$fileBase.pdf")
        file.outputStream().use { document.writeTo(it) }
        document.close()
        return file
    }

    /**
     * Renders the same layout into an ARGB bitmap at twice the logical size and saves it as a PNG.
     * It uses the same base name as the PDF, so the two files differ only in extension. PNG
     * compression is lossless, so the quality argument has no effect. The bitmap is recycled only
     * after compress has finished writing.
     */
    fun generateImage(
        context: Context,
        transfer: MoneyTransfer,
        fee: Double,
        totalPaid: Double,
        receiptTitle: String? = null
    ): File {
        val width = (LOGICAL_WIDTH * PNG_SCALE).toInt()
        val height = (LOGICAL_HEIGHT * PNG_SCALE).toInt()

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Scaling the canvas keeps renderReceipt's coordinates unchanged while doubling the pixel
        // density.
        canvas.scale(PNG_SCALE, PNG_SCALE)
        renderReceipt(context, canvas, transfer, fee, totalPaid, receiptTitle)

        val fileBase = suggestedFileBase(transfer)
        val file = File(context.cacheDir, "$fileBase.png")
        file.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        bitmap.recycle()
        return file
    }

    /**
     * Builds "<name> - <date>" and removes characters that file names reject. Completed transfers
     * use the receiver's name and the first usable pickup or initiation date. Every other status
     * uses the sender's name and the initiation date. A blank name falls back to the brand text,
     * and an unparseable date falls back to today's UTC date, so the name part and the date part
     * are never empty.
     */
    fun suggestedFileBase(transfer: MoneyTransfer): String {
        val dateSource = if (transfer.status == TransferStatus.COMPLETED) {
            firstNonBlank(
                transfer.pickupDateTime,
                transfer.pickupDate,
                transfer.initiationDateTime,
                transfer.initiationDate
            )
        } else {
            // Non-completed receipts use only the initiation timestamp, falling back to the
            // date-only field when the timestamp is blank.
            transfer.initiationDateTime.ifBlank { transfer.initiationDate }
        }
        val datePart = fileDate(dateSource)
        val namePart = if (transfer.status == TransferStatus.COMPLETED) {
            transfer.receiverName
        } else {
            transfer.senderName
        }.ifBlank { "MoneyDesk" }

        return safeFileName("$namePart - $datePart")
    }

    /**
     * Stacks the sections with a running y. The header starts at 15, the pickup bar at 91 (15 +
     * 76) and the party row at 145 (91 + 54). The second row starts at 253 (145 + 100 + 8) and the
     * footer at 353 (253 + 92 + 8), ending at 389. Everything below that stays white background.
     * Each section has a fixed height, so long text is shrunk or cut off rather than pushing later
     * sections down.
     */
    private fun renderReceipt(
        context: Context,
        canvas: Canvas,
        transfer: MoneyTransfer,
        fee: Double,
        totalPaid: Double,
        receiptTitle: String?
    ) {
        canvas.drawColor(Color.WHITE)
        val completed = transfer.status == TransferStatus.COMPLETED
        // A null or blank receiptTitle falls back to the localized default title.
        val title = receiptTitle?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.title_transfer_receipt)
        val notAvailable = context.getString(R.string.val_not_available)
        // Margin 35 leaves 794 − 70 = 724 units of content, split into two cards of (724 − 10) / 2
        // = 357 with a 10-unit gutter.
        val m = 35f
        val contentW = LOGICAL_WIDTH - m * 2f
        val col = 10f
        val halfW = (contentW - col) / 2f

        // Offices are matched from free-text city and country. On the pickup side, the receiver's
        // city or country is used for each part that is null or blank.
        val senderOffice = resolveOffice(transfer.senderCity, transfer.senderCountry)
        val pickupOffice = resolveOffice(
            transfer.pickupCity.orEmpty().ifBlank { transfer.receiverCity },
            transfer.pickupCountry.orEmpty().ifBlank { transfer.receiverCountry }
        )

        var y = 15f

        // ── HEADER ────────────────────────────────────────────────────────
        drawHeader(context, canvas, transfer, title, m, y)
        y += 76f

        // ── PICKUP CODE BAR ───────────────────────────────────────────────
        drawPickupCodeBar(context, canvas, transfer, m, y, contentW, 46f)
        y += 54f

        // ── ROW 1: CLIENT + RECEIVER ──────────────────────────────────────
        val row1H = 100f
        drawPartyCard(
            context,
            canvas,
            title = context.getString(R.string.label_client_upper),
            name = transfer.senderName,
            phone = transfer.senderPhone,
            agency = locationText(context, transfer.senderCity, transfer.senderCountry),
            x = m,
            y = y,
            w = halfW,
            h = row1H
        )
        drawPartyCard(
            context,
            canvas,
            title = context.getString(R.string.label_receiver_upper),
            name = transfer.receiverName,
            phone = transfer.receiverPhone,
            agency = locationText(context, transfer.receiverCity, transfer.receiverCountry),
            x = m + halfW + col,
            y = y,
            w = halfW,
            h = row1H,
            orangeOutline = true
        )
        y += row1H + 8f

        // ── ROW 2: LEFT CARD + RIGHT CARD (same height, same top/bottom) ──
        val row2H = 92f
        // Completed transfers show the delivering agent next to the proof images; any other status
        // shows the sending agent next to the fee confirmation.
        if (completed) {
            drawAgentCard(
                context,
                canvas,
                title = context.getString(R.string.label_delivery_agent_upper),
                name = transfer.pickupAgentName.ifBlank { transfer.processedBy.ifBlank { notAvailable } },
                phone = pickupOffice.phone,
                address = pickupOffice.address,
                date = MoneyTransferDateFormatter.displayDateTime(
                    firstNonBlank(transfer.pickupDateTime, transfer.pickupDate)
                ),
                x = m,
                y = y,
                w = halfW,
                h = row2H
            )
            drawProofCard(context, canvas, transfer, m + halfW + col, y, halfW, row2H)
        } else {
            drawAgentCard(
                context,
                canvas,
                title = context.getString(R.string.label_sending_agent_upper),
                name = transfer.initiatedByName.ifBlank { notAvailable },
                phone = senderOffice.phone,
                address = senderOffice.address,
                date = MoneyTransferDateFormatter.displayDateTime(
                    transfer.initiationDateTime.ifBlank { transfer.initiationDate }
                ),
                x = m,
                y = y,
                w = halfW,
                h = row2H
            )
            drawConfirmationCard(context, canvas, transfer, fee, m + halfW + col, y, halfW, row2H)
        }
        y += row2H + 8f

        // ── FOOTER BAR ────────────────────────────────────────────────────
        drawFooter(context, canvas, transfer, m, y, contentW, 36f)
    }

    // ─── Header ───────────────────────────────────────────────────────────────

    private fun drawHeader(context: Context, canvas: Canvas, transfer: MoneyTransfer, title: String, x: Float, y: Float) {
        // Splits the 724-wide content into a 70% left block (506.8) for the logo and office grid
        // and a 30% right block (217.2) for the title. rightX, at 759, is the anchor for the
        // right-aligned title.
        val contentW = LOGICAL_WIDTH - x * 2f
        val leftW = contentW * 0.70f
        val rightW = contentW * 0.30f
        val rightX = x + contentW

        // If none of the logo drawables exists, bold brand text is drawn in its place.
        val logo = loadRapidServiceLogo(context)
        if (logo != null) {
            // The logo is letterboxed (crop = false) into a 147 × 47 box, so its aspect ratio is
            // kept.
            drawBitmapFit(canvas, logo, RectF(x - 2f, y + 8f, x + 145f, y + 55f), false)
        } else {
            canvas.drawText("MoneyDesk", x, y + 37f, textPaint(22f, navy, true))
        }

        val infoX = x + 160f
        // The office grid starts 160 units right of the margin. Its width, 506.8 − 160 = 346.8, is
        // above the 300 floor, which gives three columns of 115.6 each.
        val infoW = (leftW - 160f).coerceAtLeast(300f)
        val colW = infoW / 3f
        canvas.drawLine(infoX - 8f, y + 3f, infoX - 8f, y + 62f, strokePaint(line, 1f))
        // These contacts are fixed and do not depend on the transfer: two rows of three, with the
        // second row 30 units below the first.
        val topLocations = listOf(
            OfficeContact("GUANGZHOU", "+86 00000000001", ""),
            OfficeContact("KOLWEZI", "+243000000002", ""),
            OfficeContact("LUBUMBASHI", "+243000000003", "")
        )
        val bottomLocations = listOf(
            OfficeContact("MATADI", "+243000000004 / +243000000005", ""),
            OfficeContact("KINSHASA", "+243000000006 / +243000000007", ""),
            OfficeContact("FRANCE/BELGIQUE", "+32000000008", "")
        )
        listOf(topLocations, bottomLocations).forEachIndexed { row, contacts ->
            val rowY = y + if (row == 0) 4f else 34f
            contacts.forEachIndexed { col, contact ->
                val contactX = infoX + col * colW
                // Vertical separators are drawn only in front of the second and third columns.
                if (col > 0) canvas.drawLine(contactX, rowY, contactX, rowY + 25f, strokePaint(line, 1f))
                drawHeaderPin(canvas, contactX + 7f, rowY + 6f)
                drawTextFit(canvas, contact.label, contactX + 15f, rowY + 8f, colW - 18f, textPaint(8.4f, navy, true), 6.4f)
                // A phone string containing " / " shows up to two numbers, 8.5 units apart, each
                // shrinking down to 6 to fit the column.
                contact.phone.split(" / ").take(2).forEachIndexed { index, phone ->
                    drawTextFit(canvas, phone, contactX + 15f, rowY + 18f + index * 8.5f, colW - 18f, textPaint(7.5f, muted, false), 6.0f)
                }
            }
        }

        // drawTextFit restores the paint's size after drawing, so "FRET" below is drawn at the
        // full 23 units with no fitting.
        val titlePaint = textPaint(23f, navy, true, Paint.Align.RIGHT)
        // A title that contains both phrases, in any letter case, is split over two lines. Any
        // other title goes on one line and shrinks down to 16 units to fit in 209.2 units.
        if (title.uppercase(Locale.US).contains("BON D'ACHAT") && title.uppercase(Locale.US).contains("FRET")) {
            drawTextFit(canvas, "BON D'ACHAT ET", rightX, y + 26f, rightW - 8f, titlePaint, 17f)
            canvas.drawText("FRET", rightX, y + 49f, titlePaint)
        } else {
            drawTextFit(canvas, title, rightX, y + 34f, rightW - 8f, titlePaint, minTextSize = 16f)
        }
    }

    /**
     * Small location marker made of a ring, a centre dot and a short stem below.
     */
    private fun drawHeaderPin(canvas: Canvas, cx: Float, cy: Float) {
        canvas.drawCircle(cx, cy, 3.1f, strokePaint(navy, 1f))
        canvas.drawCircle(cx, cy, 1f, fillPaint(navy))
        canvas.drawLine(cx, cy + 3f, cx, cy + 6f, strokePaint(navy, 1f))
    }

    // ─── Pickup Code Bar ──────────────────────────────────────────────────────

    private fun drawPickupCodeBar(context: Context, canvas: Canvas, transfer: MoneyTransfer, x: Float, y: Float, w: Float, h: Float) {
        // Navy bar split into four segments by dividers at 29%, 53% and 78% of the width; at w =
        // 724 they fall at about 245, 419 and 600. The first segment holds the pickup code and the
        // receiver name, the second the amount, the third the date, and the last 22% the status.
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), 6f, 6f, fillPaint(navy))
        val col1End = x + w * 0.29f
        val col2End = col1End + w * 0.24f
        val col3End = col2End + w * 0.25f

        listOf(col1End, col2End, col3End).forEach { sx ->
            canvas.drawLine(sx, y + 6f, sx, y + h - 6f, strokePaint(Color.argb(100, 255, 255, 255), 1f))
        }

        // Col 1: Barcode + Receiver name + Amount
        canvas.drawText("▣", x + 18f, y + 29f, textPaint(18f, Color.WHITE, true, Paint.Align.CENTER))
        canvas.drawText(context.getString(R.string.label_code_colon), x + 33f, y + 28f, textPaint(8.5f, Color.WHITE, false))
        // Centre point between x + 67 (past the code label) and the first divider; the code and
        // the name both fit into that span minus 7.
        val c1CX = (x + 67f) + (col1End - (x + 67f)) / 2f
        drawTextFit(canvas, transfer.pickupCode, c1CX, y + 20f, col1End - (x + 67f) - 7f, textPaint(16f, Color.WHITE, true, Paint.Align.CENTER), 11f)
        drawTextFit(canvas, transfer.receiverName.uppercase(Locale.getDefault()), c1CX, y + 35f, col1End - (x + 67f) - 7f, textPaint(8.5f, Color.WHITE, true, Paint.Align.CENTER), 6.5f)
        canvas.drawText("MONTANT ENVOYÉ / À RÉCUPÉRER", col1End + 9f, y + 15f, textPaint(6.8f, Color.WHITE, true))
        drawTextFit(canvas, money(transfer.amount), col1End + 9f, y + 35f, col2End - col1End - 18f, textPaint(18f, Color.WHITE, true), 13f)

        // Col 2: Calendar icon + Date
        canvas.drawText("📅", col2End + 18f, y + 29f, textPaint(16f, Color.WHITE, true, Paint.Align.CENTER))
        canvas.drawText(context.getString(R.string.label_date_colon), col2End + 35f, y + 16f, textPaint(8f, Color.WHITE, false))
        // Pickup timestamps take priority, so when the pickup fields are blank the initiation time
        // is shown.
        val dispDate = MoneyTransferDateFormatter.displayDateTime(
            firstNonBlank(transfer.pickupDateTime, transfer.pickupDate, transfer.initiationDateTime, transfer.initiationDate)
        )
        drawTextFit(canvas, dispDate, col2End + 35f, y + 33f, col3End - col2End - 42f, textPaint(10.5f, Color.WHITE, true), 8f)

        // Col 3: Check icon + Status
        canvas.drawCircle(col3End + 18f, y + h / 2f, 8f, fillPaint(Color.WHITE))
        canvas.drawText("✓", col3End + 18f, y + 27f, textPaint(11f, navy, true, Paint.Align.CENTER))
        canvas.drawText(context.getString(R.string.label_status_colon), col3End + 34f, y + 16f, textPaint(8f, Color.WHITE, false))
        drawTextFit(canvas, statusText(context, transfer.status), col3End + 34f, y + 33f, x + w - col3End - 42f, textPaint(10.5f, Color.WHITE, true), 8f)
    }

    // ─── Party cards (CLIENT / RECEIVER) ──────────────────────────────────────

    private fun drawPartyCard(context: Context, canvas: Canvas, title: String, name: String, phone: String, agency: String, x: Float, y: Float, w: Float, h: Float, orangeOutline: Boolean = false) {
        // Draws a tinted header band, then name and phone side by side with the location below on
        // up to two lines. orangeOutline switches the border, accent and band colours for the
        // receiver card.
        drawCard(canvas, x, y, w, h, orangeOutline)
        val ac = if (orangeOutline) orange else navy
        val headerBg = if (orangeOutline) Color.rgb(255, 246, 234) else Color.rgb(239, 247, 255)
        val notAvailable = context.getString(R.string.val_not_available)
        // A rounded rectangle plus a square rectangle over its lower half gives a band that is
        // rounded only at the top, matching the card's 6-unit corners.
        canvas.drawRoundRect(RectF(x, y, x + w, y + 24f), 6f, 6f, fillPaint(headerBg))
        canvas.drawRect(x, y + 12f, x + w, y + 24f, fillPaint(headerBg))
        canvas.drawCircle(x + 18f, y + 12f, 7f, strokePaint(ac, 1.2f))
        canvas.drawArc(RectF(x + 13f, y + 13f, x + 23f, y + 21f), 200f, 140f, false, strokePaint(ac, 1.2f))
        drawTextFit(canvas, title, x + 30f, y + 17f, w - 40f, textPaint(PARTY_TITLE_SIZE, ac, true), 8f)

        val pad = 10f
        val fullW = w - pad * 2f
        val colGap = 10f
        // Names longer than 18 trimmed characters get 60% of the inner width. On the left card (x
        // = 35, w = 357, inner width 337), a short name gives name and phone columns of 163.5
        // each, with the phone starting at 218.5. A long name gives 197.2 for the name and 129.8
        // for the phone, starting at 252.2. Both widths are floored at 80.
        val isLongName = name.trim().length > 18
        val splitRatio = if (isLongName) 0.60f else 0.50f
        val col1W = (fullW * splitRatio)
        val rightColX = x + pad + col1W + colGap / 2f
        val phoneColW = (x + w - pad - rightColX).coerceAtLeast(80f)
        val nameColW = (rightColX - (x + pad) - colGap).coerceAtLeast(80f)

        drawField(canvas, context.getString(R.string.label_name_upper), name, x + pad, y + 34f, nameColW)
        drawField(canvas, context.getString(R.string.label_phone_upper), phone.ifBlank { notAvailable }, rightColX, y + 34f, phoneColW)
        // The location text wraps onto a second line before it is cut off with an ellipsis.
        drawField(canvas, context.getString(R.string.label_address_upper), agency, x + pad, y + 62f, fullW, maxLines = 2)
    }

    // ─── Agent card (DELIVERY / SENDING AGENT) ───────────────────────────────

    private fun drawAgentCard(context: Context, canvas: Canvas, title: String, name: String, phone: String, address: String, date: String, x: Float, y: Float, w: Float, h: Float) {
        // Two-by-two field grid split at the card's midpoint, with a divider running from below
        // the header to 6 units above the bottom edge. Each field is 20 units narrower than half
        // the card, leaving 10 units of padding on each side.
        drawCard(canvas, x, y, w, h, false)
        drawSectionHeader(canvas, title, x, y, w, navy)
        val colW = w / 2f

        // Row 1: NAME | TÉLÉPHONE AGENCE
        drawField(canvas, context.getString(R.string.label_name_upper), name, x + 10f, y + 36f, colW - 20f)
        // These two labels are fixed French text, not string resources.
        drawField(canvas, "TÉLÉPHONE AGENCE", phone, x + colW + 10f, y + 36f, colW - 20f)
        // Row 2: ADRESSE AGENCE | DATE
        drawField(canvas, "ADRESSE AGENCE", address, x + 10f, y + 64f, colW - 20f, maxLines = 2)
        drawField(canvas, context.getString(R.string.label_date_upper), date, x + colW + 10f, y + 64f, colW - 20f)
        canvas.drawLine(x + colW, y + 30f, x + colW, y + h - 6f, strokePaint(line, 1f))
    }

    // ─── Confirmation card ────────────────────────────────────────────────────

    private fun drawConfirmationCard(context: Context, canvas: Canvas, transfer: MoneyTransfer, fee: Double, x: Float, y: Float, w: Float, h: Float) {
        // displayFee prefers the fee stored on the transfer when it is positive; a zero or
        // negative stored fee falls back to the fee argument. The date row spans the full card
        // width, so the divider stops at y + 58, above that row.
        drawCard(canvas, x, y, w, h, false)
        drawSectionHeader(canvas, context.getString(R.string.label_confirmation_upper), x, y, w, navy)
        val colW = w / 2f
        val displayFee = if (transfer.feeAmount > 0) transfer.feeAmount else fee
        drawField(canvas, "FRAIS PAYÉS", money(displayFee), x + 10f, y + 36f, colW - 20f)
        // feePercentage is treated as a fraction and formatted by the shared number formatter.
        drawField(canvas, "POURCENTAGE", MoneyTransferNumberFormatter.percentFromFraction(transfer.feePercentage), x + colW + 10f, y + 36f, colW - 20f)
        drawField(canvas, context.getString(R.string.label_date_upper), MoneyTransferDateFormatter.displayDateTime(transfer.initiationDateTime.ifBlank { transfer.initiationDate }), x + 10f, y + 64f, w - 20f)
        canvas.drawLine(x + colW, y + 30f, x + colW, y + 58f, strokePaint(line, 1f))
    }

    // ─── Proof card (ID VERIFICATION + SIGNATURE) ────────────────────────────

    private fun drawProofCard(context: Context, canvas: Canvas, transfer: MoneyTransfer, x: Float, y: Float, w: Float, h: Float) {
        // On a standard card this makes two proof boxes, each (357 − 36) / 2 = 160.5 wide and 92 −
        // 38 = 54 tall, 8 units apart. The ID image is cropped to fill its box. The signature is
        // letterboxed, so the whole image stays visible.
        drawCard(canvas, x, y, w, h, false)
        drawSectionHeader(canvas, context.getString(R.string.label_proofs_upper), x, y, w, navy)
        val gap = 8f
        val pW = (w - 20f - gap - 8f) / 2f
        val boxTop = y + 30f
        val boxH = h - 38f
        drawProofBox(context, canvas, context.getString(R.string.label_id_document_upper), transfer.idVerificationUrl, x + 10f, boxTop, pW, boxH, true)
        drawProofBox(context, canvas, context.getString(R.string.label_signature_upper), transfer.signatureUrl, x + 10f + pW + gap, boxTop, pW, boxH, false)
    }

    /**
     * Uses the same top-rounded band as the party card, with a filled accent square holding a
     * white check mark in front of the title.
     */
    private fun drawSectionHeader(canvas: Canvas, title: String, x: Float, y: Float, w: Float, accent: Int) {
        canvas.drawRoundRect(RectF(x, y, x + w, y + 24f), 6f, 6f, fillPaint(Color.rgb(239, 247, 255)))
        canvas.drawRect(x, y + 12f, x + w, y + 24f, fillPaint(Color.rgb(239, 247, 255)))
        canvas.drawRoundRect(RectF(x + 8f, y + 5f, x + 24f, y + 19f), 4f, 4f, fillPaint(accent))
        canvas.drawText("✓", x + 16f, y + 15.5f, textPaint(11f, Color.WHITE, true, Paint.Align.CENTER))
        drawTextFit(canvas, title, x + 30f, y + 16f, w - 40f, textPaint(SECTION_TITLE_SIZE, accent, true), 9f)
    }

    /**
     * The image area starts 16 units down, below the label, inset by 4 units. Loading happens
     * inline, so a remote URL holds up drawing until it downloads or times out. A missing or
     * undecodable image leaves the area filled with translucent white.
     */
    private fun drawProofBox(context: Context, canvas: Canvas, label: String, uri: String?, x: Float, y: Float, w: Float, h: Float, crop: Boolean) {
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), 4f, 4f, strokePaint(line, 1f))
        drawTextFit(canvas, label, x + 6f, y + 12f, w - 12f, textPaint(6.5f, muted, true), 5.5f)
        val imgRect = RectF(x + 4f, y + 16f, x + w - 4f, y + h - 4f)
        val bitmap = loadBitmap(context, uri)
        if (bitmap != null) {
            canvas.drawRect(imgRect, fillPaint(Color.WHITE))
            drawBitmapFit(canvas, bitmap, imgRect, crop)
        } else {
            canvas.drawRect(imgRect, fillPaint(Color.argb(140, 255, 255, 255)))
        }
    }

    // ─── Footer bar ───────────────────────────────────────────────────────────

    private fun drawFooter(context: Context, canvas: Canvas, transfer: MoneyTransfer, x: Float, y: Float, w: Float, h: Float) {
        // A white fill, then a stroked border, with a 2-unit orange strip along the bottom. The
        // bar is split into three equal parts: thank-you text, contact text, and a QR code with
        // the pickup code beside it (or the transaction ID when the code is blank).
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), 4f, 4f, fillPaint(Color.WHITE))
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), 4f, 4f, strokePaint(line, 1f))
        canvas.drawRect(x, y + h - 2f, x + w, y + h, fillPaint(orange))
        val third = w / 3f
        canvas.drawLine(x + third, y + 4f, x + third, y + h - 4f, strokePaint(line, 1f))
        canvas.drawLine(x + third * 2f, y + 4f, x + third * 2f, y + h - 4f, strokePaint(line, 1f))
        canvas.drawText(context.getString(R.string.msg_thank_you_rapidservice), x + 10f, y + 14f, textPaint(8.5f, navy, true))
        canvas.drawText(context.getString(R.string.msg_satisfaction_priority), x + 10f, y + 26f, textPaint(7f, muted, false))
        canvas.drawText("www.moneydesk.example", x + third + 10f, y + 14f, textPaint(8.5f, navy, true))
        canvas.drawText("support@moneydesk.example", x + third + 10f, y + 26f, textPaint(7f, muted, false))

        // The QR bitmap is 60 pixels square and is scaled into a 28 × 28 box. If encoding fails,
        // only the caption and the code text are drawn.
        val qr = createQrBitmap(transfer.pickupCode.ifBlank { transfer.transactionId }, 60)
        val qrX = x + third * 2f + 8f
        if (qr != null) canvas.drawBitmap(qr, null, RectF(qrX, y + 4f, qrX + 28f, y + 32f), null)
        canvas.drawText("Code de retrait", qrX + 34f, y + 12f, textPaint(6.5f, muted, false))
        // The code text width is one third minus the 34-unit offset past the QR code and 10 units
        // of padding.
        drawTextFit(canvas, transfer.pickupCode.ifBlank { transfer.transactionId }, qrX + 34f, y + 25f, third - 44f, textPaint(8.5f, navy, true), 6.5f)
    }

    // ─── Shared helpers ───────────────────────────────────────────────────────

    private fun drawCard(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, orangeOutline: Boolean) {
        // Draws only the border; cards are not filled, so the white page drawn first shows
        // through.
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), 6f, 6f, strokePaint(if (orangeOutline) orange else line, 1f))
    }

    /**
     * The label goes on top and may shrink to 75% of its size to fit. The value's baseline is 11
     * units lower (7.5 + 3.5). A null or blank value becomes a fixed not-available text, so a
     * field is never left empty. Values wrap over maxLines, with 12.5 units between baselines.
     */
    private fun drawField(canvas: Canvas, label: String, value: String?, x: Float, y: Float, width: Float, maxLines: Int = 1) {
        drawTextFit(canvas, label, x, y, width, textPaint(FIELD_LABEL_SIZE, muted, true), FIELD_LABEL_SIZE * 0.75f)
        drawWrappedText(canvas, if (value.isNullOrBlank()) "Non disponible" else value, x, y + FIELD_LABEL_SIZE + 3.5f, width, textPaint(FIELD_VALUE_SIZE, ink, true), maxLines, 12.5f, FIELD_VALUE_SIZE * 0.75f)
    }

    /**
     * Matches the lowercased "city country" text against the known offices in order, and the first
     * match wins. Text naming two offices resolves to the earlier branch, and "belg" matches any
     * word containing those letters. With no match, it returns the city (or a generic agency
     * label), a not-available phone, and the joined city and country as the address.
     */
    private fun resolveOffice(city: String, country: String): OfficeContact {
        val text = "${city} ${country}".lowercase(Locale.US)
        return when {
            text.contains("guangzhou") || text.contains("china") || text.contains("chine") ->
                OfficeContact("Guangzhou", "+86 00000000001", "Guangzhou, Chine")
            text.contains("kolwezi") ->
                OfficeContact("Kolwezi", "+243000000002", "Kolwezi, RDC")
            text.contains("lubumbashi") ->
                OfficeContact("Lubumbashi", "+243000000003", "Lubumbashi, RDC")
            text.contains("matadi") ->
                OfficeContact("Matadi", "+243000000004 / +243000000005", "Matadi, RDC")
            text.contains("kinshasa") ->
                OfficeContact("Kinshasa", "+243000000006 / +243000000007", "Kinshasa, RDC")
            text.contains("france") || text.contains("belg") ->
                OfficeContact("France/Belgique", "+32000000008", "France / Belgique")
            else -> OfficeContact(city.ifBlank { "Agence" }, "Non disponible", locationTextFallback(city, country))
        }
    }

    /**
     * Joins the trimmed, non-blank city and country with ", "; if both are blank, the result is
     * the fixed not-available text. Unlike locationText, it needs no Context.
     */
    private fun locationTextFallback(city: String, country: String): String {
        return listOf(city.trim(), country.trim())
            .filter { it.isNotBlank() }
            .joinToString(", ")
            .ifBlank { "Non disponible" }
    }

    /**
     * Tries three drawable names in order; getIdentifier returns 0 for a missing name, and the
     * first one that decodes is used. Returns null if none exists.
     */
    private fun loadRapidServiceLogo(context: Context): Bitmap? {
        listOf("rapidservicelogo_receipt", "rapidservicelogo", "pgclogo").forEach { name ->
            val resId = context.resources.getIdentifier(name, "drawable", context.packageName)
            if (resId != 0) BitmapFactory.decodeResource(context.resources, resId)?.let { return it }
        }
        return null
    }

    /**
     * Decodes an image from a file URI, an http or https URL, or a content URI. For any other
     * scheme, or none, the raw string is treated as a file path. The HTTP fetch runs on the
     * calling thread, with 4.5-second connect and read timeouts, and follows redirects. Any
     * exception gives null, and the decoders also return null for data that is not an image.
     */
    private fun loadBitmap(context: Context, value: String?): Bitmap? {
        if (value.isNullOrBlank()) return null
        return runCatching {
            val uri = Uri.parse(value)
            when (uri.scheme?.lowercase(Locale.US)) {
                "file" -> BitmapFactory.decodeFile(uri.path)
                "http", "https" -> {
                    val conn = (URL(value).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 4500; readTimeout = 4500; instanceFollowRedirects = true
                    }
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                }
                "content" -> context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                else -> BitmapFactory.decodeFile(value)
            }
        }.getOrNull()
    }

    private fun createQrBitmap(text: String, size: Int): Bitmap? {
        // Blank text returns null before any reflection is attempted.
        if (text.isBlank()) return null
        return runCatching {
            // ZXing is reached through reflection, so it is only resolved at run time. If the
            // class is missing or encoding throws, runCatching returns null.
            val writerClass = Class.forName("com.google.zxing.MultiFormatWriter")
            val formatClass = Class.forName("com.google.zxing.BarcodeFormat")
            val writer = writerClass.getDeclaredConstructor().newInstance()
            val qrFormat = formatClass.getField("QR_CODE").get(null)
            val matrix = writerClass.getMethod("encode", String::class.java, formatClass, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                .invoke(writer, text, qrFormat, size, size)
            val matrixClass = matrix.javaClass
            val isSet = matrixClass.getMethod("get", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // Each matrix cell becomes one black or white pixel, with matrix column py mapped to
            // bitmap x and matrix row px to bitmap y.
            for (px in 0 until size) for (py in 0 until size) {
                bitmap.setPixel(py, px, if (isSet.invoke(matrix, py, px) as Boolean) Color.BLACK else Color.WHITE)
            }
            bitmap
        }.getOrNull()
    }

    /**
     * Letterbox mode (crop = false) shrinks the destination so the whole bitmap keeps its ratio,
     * centred in the target. For example, a 400 × 100 logo in the 147 × 47 header box is
     * relatively wider (4 > 3.13), so it is drawn at 147 × 36.75, centred vertically. Crop mode
     * instead fills the whole target and cuts a centred slice of the source with the target's
     * ratio.
     */
    private fun drawBitmapFit(canvas: Canvas, bitmap: Bitmap, target: RectF, crop: Boolean) {
        // A bitmap with no pixels is skipped, which also avoids dividing by a zero height.
        if (bitmap.width <= 0 || bitmap.height <= 0) return
        val bitmapRatio = bitmap.width.toFloat() / bitmap.height
        val targetRatio = target.width() / target.height()
        val dest = if (crop) {
            target
        } else if (bitmapRatio > targetRatio) {
            val h = target.width() / bitmapRatio
            RectF(target.left, target.centerY() - h / 2f, target.right, target.centerY() + h / 2f)
        } else {
            val w = target.height() * bitmapRatio
            RectF(target.centerX() - w / 2f, target.top, target.centerX() + w / 2f, target.bottom)
        }
        if (!crop) { canvas.drawBitmap(bitmap, null, dest, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)); return }
        // Example with the ID box (152.5 × 34, ratio about 4.49) and a 1000 × 800 photo (ratio
        // 1.25). The photo is relatively taller, so sh = 1000 / 4.49 ≈ 222 and top = (800 − 222) /
        // 2 = 289, which keeps rows 289 to 511.
        val src = if (bitmapRatio > targetRatio) {
            val sw = (bitmap.height * targetRatio).toInt()
            val left = ((bitmap.width - sw) / 2).coerceAtLeast(0)
            Rect(left, 0, minOf(bitmap.width, left + sw), bitmap.height)
        } else {
            val sh = (bitmap.width / targetRatio).toInt()
            val top = ((bitmap.height - sh) / 2).coerceAtLeast(0)
            Rect(0, top, bitmap.width, minOf(bitmap.height, top + sh))
        }
        canvas.drawBitmap(bitmap, src, target, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    /**
     * Lowers the paint's size in 0.5 steps until the text fits maxWidth or the size is no longer
     * above minTextSize. It then draws once and restores the original size, so a reused paint is
     * unchanged for the caller. Text that is still too wide at the minimum is drawn anyway.
     * Horizontal alignment comes from the paint, so x is the left, centre or right anchor.
     */
    private fun drawTextFit(canvas: Canvas, text: String, x: Float, y: Float, maxWidth: Float, paint: Paint, minTextSize: Float) {
        val originalSize = paint.textSize
        while (paint.measureText(text) > maxWidth && paint.textSize > minTextSize) paint.textSize -= 0.5f
        canvas.drawText(text, x, y, paint)
        paint.textSize = originalSize
    }

    /**
     * Greedy word wrap: words are added to the line while it fits, and a single word wider than
     * maxWidth still gets a line of its own. Each line then gets its own copy of the paint and
     * shrinks by 0.5 down to minTextSize. Only the last allowed line is cut with an ellipsis,
     * dropping characters until "line…" fits or only three remain. Blank text draws nothing,
     * because the only word is empty.
     */
    private fun drawWrappedText(canvas: Canvas, text: String, x: Float, y: Float, maxWidth: Float, paint: Paint, maxLines: Int, lineHeight: Float, minTextSize: Float = 8f) {
        val words = text.trim().split(Regex("\\s+"))
        if (words.isEmpty()) return
        val lines = mutableListOf<String>()
        var current = ""
        for ((i, word) in words.withIndex()) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(candidate) <= maxWidth || current.isEmpty()) { current = candidate; continue }
            // Stops wrapping on the last line, which keeps every word that is left; it is shrunk and
            // then ellipsized below.
            if (lines.size == maxLines - 1) { current = (listOf(current) + words.drop(i)).joinToString(" "); break }
            lines.add(current); current = word
        }
        // After the loop, the pending line, including a tail merged by the break, is added unless
        // maxLines lines are already present.
        if (lines.size < maxLines && current.isNotBlank()) lines.add(current)
        lines.take(maxLines).forEachIndexed { index, rawLine ->
            val fittedPaint = Paint(paint)
            var line = rawLine
            while (fittedPaint.measureText(line) > maxWidth && fittedPaint.textSize > minTextSize) fittedPaint.textSize -= 0.5f
            if (index == maxLines - 1 && fittedPaint.measureText(line) > maxWidth) {
                while (line.length > 3 && fittedPaint.measureText("$line…") > maxWidth) line = line.dropLast(1)
                line = "$line…"
            }
            canvas.drawText(line, x, y + index * lineHeight, fittedPaint)
        }
    }

    /**
     * The when covers every TransferStatus constant with no else branch, so a new constant must be
     * added here before this compiles.
     */
    private fun statusText(context: Context, status: TransferStatus): String = when (status) {
        TransferStatus.PENDING   -> context.getString(R.string.status_pending_upper)
        TransferStatus.COMPLETED -> context.getString(R.string.status_completed_upper)
        TransferStatus.CANCELED  -> context.getString(R.string.status_canceled_upper)
        TransferStatus.REJECTED  -> context.getString(R.string.status_rejected_upper)
        TransferStatus.DELETED   -> context.getString(R.string.status_deleted_upper)
    }
    private fun money(value: Double): String = MoneyTransferNumberFormatter.money(value)
    private fun locationText(context: Context, city: String, country: String): String = listOf(city.trim(), country.trim()).filter { it.isNotBlank() }.joinToString(", ").ifBlank { context.getString(R.string.val_not_available) }
    /**
     * Returns the first value that is not null, not blank and not the text "null" in any letter
     * case, or an empty string when none qualifies.
     */
    private fun firstNonBlank(vararg values: String?): String = values.firstOrNull { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }.orEmpty()
    /**
     * A parseable value is reformatted with the shared storage format; otherwise today's date is
     * used as yyyy-MM-dd in UTC.
     */
    private fun fileDate(value: String): String = MoneyTransferDateFormatter.parse(value)?.let { MoneyTransferDateFormatter.storageDate(it) } ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * pipe, collapses whitespace runs to one space and trims. An empty result becomes a fixed
     * receipt name.
     */
    private fun safeFileName(value: String): String = value.replace(Regex("[\\\\/:*?\"<>|]+"), "").replace(Regex("\\s+"), " ").trim().ifBlank { "Recu MoneyDesk" }
    /**
     * Each call returns a new anti-aliased Paint, so callers can change its size without affecting
     * other draws.
     */
    private fun textPaint(size: Float, color: Int, bold: Boolean, align: Paint.Align = Paint.Align.LEFT) = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color; textAlign = align; typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL) }
    private fun fillPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
    /**
     * Stroke-only paint used for borders, dividers and icon outlines.
     */
    private fun strokePaint(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.STROKE; strokeWidth = width }
}
