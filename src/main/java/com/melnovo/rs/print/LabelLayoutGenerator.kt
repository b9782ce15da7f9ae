/*
 * Builds a byte stream of label-printer commands for a shipping label for one quote item, in
 * either a small thermal layout or a 4x6 layout chosen by a stored preference. Each layout writes
 * setup commands, an optional logo bitmap, text at computed coordinates, separator bars, a Code128
 * barcode and a final print command into one ByteArrayOutputStream and returns its bytes. Text is
 * made heavier by drawing the same string several times at one-dot offsets. Helpers compute
 * alignment from fixed per-character widths, estimate barcode width to choose a scale, wrap text
 * at word boundaries and turn a drawable into a 1-bit bitmap command. The object keeps no mutable
 * state, so calls do not affect each other.
 */
package com.melnovo.rs.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import java.io.ByteArrayOutputStream

/**
 * Stateless entry point; only generate is public, and every layout helper writes into a buffer
 * that is local to the call.
 */
object LabelLayoutGenerator {

    // CONSTANTS FOR ALIGNMENT
    private const val SAFE_MARGIN_LEFT = 30
    /**
     * Used as the right edge for right-aligned text, so a string's last character ends near dot
     * 780.
     */
    private const val SAFE_MARGIN_RIGHT = 780
    /**
     * Default per-character width in dots at scale 1, used by both alignment helpers unless a
     * width is passed.
     */
    private const val FONT_WIDTH = 14
    // Font "3" is 16 dots wide a character at scale 1.
    private const val FONT_3_WIDTH = 16

    // Calculate Right-Aligned X Position
    private fun getRightX(text: String, scaleX: Int, rightMargin: Int = SAFE_MARGIN_RIGHT, fontWidth: Int = FONT_WIDTH): Int {
        // Width is the character count times the scaled glyph width, so multi-byte or proportional
        // glyphs are not taken into account.
        val charWidth = fontWidth * scaleX
        val textWidth = text.length * charWidth
        // Assumes 14 dots per char at scale 1 unless the font's width is given, e.g. "TO:" at
        // scale 2 gives 780 - 3*28 = 696. Text wider than rightMargin yields a negative x.
        return rightMargin - textWidth
    }

    // Calculate Center-Aligned X Position
    private fun getCenterX(text: String, scaleX: Int, canvasWidth: Int = 800): Int {
        val charWidth = FONT_WIDTH * scaleX
        val textWidth = text.length * charWidth
        // Integer division centers the text, e.g. a 10-char string at scale 1 on the 470 canvas is
        // 140 dots wide, giving x = 165; text wider than the canvas gives a negative x.
        return (canvasWidth - textWidth) / 2
    }

    // Estimate Code128 Capacity (numeric data of 4+ digits packs two digits per symbol)
    private fun estimateCode128Modules(text: String): Int {
        // Strings shorter than four digits, or containing any non-digit, are counted at one symbol
        // per character.
        val isNumeric = text.length >= 4 && text.all { it.isDigit() }
        return if (isNumeric) {
            // Rounds up the number of digit pairs, e.g. "123456" gives 3 pairs, so 3*11+35 = 68
            // modules; "AB12" is not all digits, giving 4*11+35 = 79.
            val pairs = (text.length / 2) + (text.length % 2)
            (pairs * 11) + 35
        } else {
            (text.length * 11) + 35
        }
    }

    /**
     * Returns one complete print job; the sender address and email are only used by the full
     * layout.
     */
    fun generate(
        context: Context, settings: CompanySettings, item: QuoteItem,
        senderName: String, senderAddress: String, senderPhone: String, senderEmail: String,
        receiverName: String, receiverAddress: String, receiverPhone: String, trackingNumber: String
    ): ByteArray {

        val prefs = context.getSharedPreferences("rs_app_prefs", Context.MODE_PRIVATE)
        // Missing preference defaults to false, so the 4x6 layout is used unless the small label
        // was switched on.
        val useSmallLabel = prefs.getBoolean("use_small_label", false)

        return if (useSmallLabel) {
            generateSmallLabel(context, settings, item, senderName, senderPhone, receiverName, receiverPhone, trackingNumber)
        } else {
            generateFullLabel(context, settings, item, senderName, senderAddress, senderPhone, senderEmail, receiverName, receiverAddress, receiverPhone, trackingNumber)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SMALL LABEL (2.31 x 3.75 inch) - Thermal Style
    // ─────────────────────────────────────────────────────────────────────────
    private fun generateSmallLabel(
        context: Context, settings: CompanySettings, item: QuoteItem,
        senderName: String, senderPhone: String,
        receiverName: String, receiverPhone: String,
        trackingNumber: String
    ): ByteArray {
        val baos = ByteArrayOutputStream()

        // Use Inventory Barcode if available
        // Blank barcode counts as missing
        val barcodeValue = item.barcode?.ifBlank { null } ?: trackingNumber

        // Canvas width in dots for this layout; all centering and bar lengths below are measured
        // against it.
        val canvasWidth = 470

        // ISO-8859-1 encoding means characters outside that set are written as replacement bytes,
        // not as their original glyphs.
        fun cmd(text: String) = baos.write(text.toByteArray(Charsets.ISO_8859_1))

        fun textCmd(x: Int, y: Int, f: String, xs: Int, ys: Int, t: String) {
            cmd("TEXT $x,$y,\"$f\",0,$xs,$ys,\"$t\"\n")
        }

        // Bold here is a second copy one dot to the right.
        fun textCmdBold(x: Int, y: Int, f: String, xs: Int, ys: Int, t: String) {
            textCmd(x, y, f, xs, ys, t)
            textCmd(x + 1, y, f, xs, ys, t)
        }

        // Picks the largest font and scale that keep a name within 460 dots, then draws it four
        // times at x = 10 for a heavier stroke.
        fun textCmdSmartFit(y: Int, t: String) {
            val limit = 460
            data class Config(val font: String, val sx: Int, val sy: Int, val width: Int, val area: Int)
            val candidates = mutableListOf<Config>()

            // Each triple is font name, glyph width and glyph height in dots at scale 1.
            val fontsToTry = listOf(Triple("3", 16, 24), Triple("2", 12, 20))

            for ((f, w, h) in fontsToTry) {
                for (sx in 1..4) {
                    for (sy in 1..3) {
                        val finalWidth = t.length * w * sx
                        val finalHeight = h * sy
                        if (finalWidth <= limit) {
                            val ratio = sx.toFloat() / sy.toFloat()
                            // Limits stretching so horizontal and vertical scale stay within 2.5
                            // times of each other.
                            if (ratio >= 0.50f && ratio <= 2.50f) {
                                candidates.add(Config(f, sx, sy, finalWidth, finalWidth * finalHeight))
                            }
                        }
                    }
                }
            }

            // Largest printed area wins, ties broken by width; e.g. "JOHN DOE" (8 chars) ends up
            // font "3" at 3x3, width 384 and area 27648, beating font "2" at 4x3 with area 23040.
            val smartConfig = candidates.maxWithOrNull(
                compareBy<Config> { it.area }.thenBy { it.width }
            ) ?: Config("2", 1, 1, 0, 0)

            val offsets = listOf(Pair(0, 0), Pair(0, 1), Pair(1, 0), Pair(1, 1))
            for ((dx, dy) in offsets) {
                cmd("TEXT ${10 + dx},${y + dy},\"${smartConfig.font}\",0,${smartConfig.sx},${smartConfig.sy},\"$t\"\n")
            }
        }

        // --- INIT ---
        cmd("SIZE 2.31,3.75\n")
        cmd("GAP 0.12,0\n")
        cmd("DIRECTION 1\n")
        // Setup commands go before CLS so the page size and gap are set before the image buffer is
        // cleared and drawn.
        cmd("CLS\n")

        var currentY = 10

        // 1. LOGO
        val logoSize = 150
        // Centers a 150-dot logo at x = 160; getBitmapBytes trims it to 144 dots wide.
        val logoX = (canvasWidth - logoSize) / 2

        val logoBytes = getBitmapBytes(context, R.drawable.receiptlogo, logoX, currentY, logoSize)
        if (logoBytes != null) {
            baos.write(logoBytes)
            // Advances by a fixed 80 dots whatever the decoded bitmap's height turns out to be.
            currentY += 80
        } else {
            val fallbackWidth = 50
            val fallbackX = (canvasWidth - fallbackWidth) / 2
            textCmdBold(fallbackX, currentY, "4", 1, 1, context.getString(R.string.pgc_short))
            currentY += 50
        }

        // 2. HEADER DETAILS
        val rawStreet = settings.streetAddress.ifBlank { "" }
        // The two trims remove the leftover ", " when city, state and zip are all blank, which
        // leaves an empty string and selects the default text.
        val rawZip = "${settings.city}, ${settings.state} ${settings.zipCode}".trim().trim(',').ifBlank { context.getString(R.string.default_city_state_zip_small) }
        val phone = settings.phoneNumber.ifBlank { context.getString(R.string.default_phone_number) }

        // The street line is left out entirely when blank, and the lines below move up by 25 dots.
        if (rawStreet.isNotBlank()) {
            val addressCentered = getCenterX(rawStreet, 1, canvasWidth)
            textCmd(addressCentered, currentY, "2", 1, 1, rawStreet)
            currentY += 25
        }

        val zipCentered = getCenterX(rawZip, 1, canvasWidth)
        textCmd(zipCentered, currentY, "2", 1, 1, rawZip)
        currentY += 25

        val phoneCentered = getCenterX(phone, 1, canvasWidth)
        textCmd(phoneCentered, currentY, "2", 1, 1, phone)
        currentY += 25

        // Horizontal rule 2 dots thick, spanning from x = 10 to 20 dots short of the right edge.
        cmd("BAR 10,$currentY, ${canvasWidth - 20}, 2\n")
        currentY += 35

        // 3. SENDER / RECEIVER
        textCmdBold(10, currentY, "3", 1, 1, context.getString(R.string.from_caps_colon))
        currentY += 35
        textCmdSmartFit(currentY, senderName.uppercase())
        // Leaves 75 dots for the fitted name, enough for font "3" at vertical scale 3 (72 dots).
        currentY += 75
        textCmdBold(10, currentY, "2", 1, 1, context.getString(R.string.tel_label, senderPhone))
        currentY += 30

        currentY += 15
        cmd("BAR 10,$currentY, ${canvasWidth - 20}, 2\n")
        currentY += 15

        textCmdBold(10, currentY, "3", 1, 1, context.getString(R.string.to_caps_colon))
        currentY += 35
        textCmdSmartFit(currentY, receiverName.uppercase())
        currentY += 75
        textCmdBold(10, currentY, "2", 1, 1, context.getString(R.string.tel_label, receiverPhone))

        // 4. BARCODE
        currentY = 560

        val estimatedWidth = estimateCode128Modules(barcodeValue)
        val maxAvailableWidth = canvasWidth - 20
        // Integer scale that fits the estimate into 450 dots, clamped to 2..4; e.g. "123456" gives
        // 450/68 = 6, clamped to 4, so 272 dots centered at x = 99.
        var scale = maxAvailableWidth / estimatedWidth
        if (scale > 4)
            scale = 4
        else
            scale = maxOf(2, scale)

        val finalPixelWidth = estimatedWidth * scale
        val barcodeX = (canvasWidth - finalPixelWidth) / 2
        // Long values forced up to scale 2 can be wider than the canvas, giving a negative start;
        // this keeps the x at least 10.
        val safeBarcodeX = maxOf(10, barcodeX)

        val barcodeH = 70

        cmd("BARCODE $safeBarcodeX,$currentY,\"128\",$barcodeH,0,0,$scale,$scale,\"$barcodeValue\"\n")
        currentY += barcodeH + 10

        // 5. ITEM
        val fullText = "${item.quantity} x ${item.name}"
        // Item text wraps at 30 characters per line, and each line is centered and drawn bold.
        val lines = splitText(fullText, 30)
        for (line in lines) {
            val lineX = getCenterX(line, 1, canvasWidth)
            textCmdBold(lineX, currentY, "2", 1, 1, line)
            currentY += 25
        }

        // Prints one set of one copy of the buffered page.
        cmd("PRINT 1,1\n")
        return baos.toByteArray()
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  FULL LABEL (4x6 inch) - Letter Style
    // ─────────────────────────────────────────────────────────────────────────

    private fun generateFullLabel(
        context: Context, settings: CompanySettings, item: QuoteItem,
        senderName: String, senderAddress: String, senderPhone: String, senderEmail: String,
        receiverName: String, receiverAddress: String, receiverPhone: String,
        trackingNumber: String
    ): ByteArray {

        // Sole output buffer for this layout; the logo bytes are appended into it in command
        // order.
        val baos = ByteArrayOutputStream()

        // Use Inventory Barcode if available
        // Blank barcode counts as missing
        val barcodeValue = item.barcode?.ifBlank { null } ?: trackingNumber

        val itemNumberLabel = context.getString(R.string.item_number_label, barcodeValue)

        fun cmd(text: String) = baos.write(text.toByteArray(Charsets.ISO_8859_1))

        // Heavier than bold: five copies spread over a 3x2 dot area.
        fun textCmd(x: Int, y: Int, f: String, xs: Int, ys: Int, t: String) {
            cmd("TEXT $x,$y,\"$f\",0,$xs,$ys,\"$t\"\n")
            cmd("TEXT ${x + 1},$y,\"$f\",0,$xs,$ys,\"$t\"\n")
            cmd("TEXT ${x + 2},$y,\"$f\",0,$xs,$ys,\"$t\"\n")
            cmd("TEXT $x,${y + 1},\"$f\",0,$xs,$ys,\"$t\"\n")
            cmd("TEXT ${x + 1},${y + 1},\"$f\",0,$xs,$ys,\"$t\"\n")
        }

        // Heaviest style: sixteen copies over a 4x4 dot square, used only for names.
        fun textCmdUltra(x: Int, y: Int, f: String, xs: Int, ys: Int, t: String) {
            for(ix in 0..3) {
                for(iy in 0..3) {
                    cmd("TEXT ${x + ix},${y + iy},\"$f\",0,$xs,$ys,\"$t\"\n")
                }
            }
        }

        fun textCmdBold(x: Int, y: Int, f: String, xs: Int, ys: Int, t: String) {
            cmd("TEXT $x,$y,\"$f\",0,$xs,$ys,\"$t\"\n")
            cmd("TEXT ${x + 1},$y,\"$f\",0,$xs,$ys,\"$t\"\n")
            cmd("TEXT $x,${y + 1},\"$f\",0,$xs,$ys,\"$t\"\n")
        }

        // --- INIT ---
        cmd("SIZE 4,6\n")
        cmd("GAP 0.12,0\n")
        cmd("DIRECTION 1\n")
        // Speed, density and feed limit are set only for this layout; the small layout leaves the
        // printer defaults.
        cmd("SPEED 3\n")
        cmd("DENSITY 8\n")
        cmd("LIMITFEED 6.5\n")
        cmd("CLS\n")

        // --- HEADER ---
        val logoSize = 152
        val logoGap = 30
        val startX = 34
        val headerStartY = 40

        val logoX = startX
        // Company text starts to the right of the logo column: 34 + 152 + 30 = 216.
        val textX = startX + logoSize + logoGap
        val textY = 55

        val logoBytes = getBitmapBytes(context, R.drawable.receiptlogo, logoX, headerStartY, logoSize)
        if (logoBytes != null) {
            baos.write(logoBytes)
        } else {
            textCmdBold(logoX, headerStartY + 20, "4", 1, 1, context.getString(R.string.pgc_short))
        }

        val rawCompany = settings.companyName.ifBlank { context.getString(R.string.default_company_name) }
        // Passed as the horizontal multiplier; the vertical multiplier stays 2. Names over 20
        // chars print at half width.
        val nameScaleX = if(rawCompany.length > 20) 1 else 2

        // Two-dot vertical scale; the info line is placed 60 dots lower to clear it.
        textCmd(textX, textY, "3", nameScaleX, 2, rawCompany)

        // When the city is blank the state is dropped too and a default string is used instead.
        val city = if(settings.city.isNotBlank()) "${settings.city}, ${settings.state}" else context.getString(R.string.default_city_state)
        val phone = settings.phoneNumber.ifBlank { context.getString(R.string.default_phone_number) }
        val companyInfo = context.getString(R.string.city_state_phone_format, city, phone)
        cmd("TEXT $textX,${textY + 60},\"2\",0,1,1,\"$companyInfo\"\n")

        // Fixed rule positions (200, 510, 860, 1080) split the page into header, sender, receiver,
        // barcode and content bands.
        cmd("BAR 10,200, 790, 4\n")

        var y = 220

        // --- SENDER ---
        textCmdBold(SAFE_MARGIN_LEFT, y, "4", 1, 1, context.getString(R.string.from_caps_colon))
        y += 50
        val senderNameUpper = senderName.uppercase()
        textCmdUltra(SAFE_MARGIN_LEFT, y, "3", 2, 2, senderNameUpper)
        y += 60
        val senderAddrUpper = senderAddress.uppercase()
        // Sender address wraps at 35 characters and only the first three lines print, so longer
        // addresses are cut off.
        val senderLines = splitText(senderAddrUpper, 35)
        for (ln in senderLines.take(3)) {
            textCmd(SAFE_MARGIN_LEFT, y, "3", 1, 1, ln)
            y += 40
        }
        // Phone and email lines are skipped when blank and take no vertical space.
        if (senderPhone.isNotBlank()) {
            textCmdBold(SAFE_MARGIN_LEFT, y, "2", 1, 1, context.getString(R.string.tel_label, senderPhone))
            y += 30
        }
        if (senderEmail.isNotBlank()) {
            textCmdBold(SAFE_MARGIN_LEFT, y, "2", 1, 1, context.getString(R.string.email_caps_label, senderEmail))
            y += 30
        }

        cmd("BAR 10,510, 790, 4\n")

        // --- RECEIVER ---
        y = 530
        val toLabel = context.getString(R.string.to_caps_colon)
        val toLabelX = getRightX("TO:", 2)
        textCmdBold(toLabelX, y, "4", 1, 1, toLabel)
        y += 50
        val recNameUpper = receiverName.uppercase()
        // Right-aligned at 32 dots per character (16 at scale 2), e.g. "JANE SMITH" starts at 780
        // - 320 = 460.
        val recNameX = getRightX(recNameUpper, 2, fontWidth = FONT_3_WIDTH)
        textCmdUltra(recNameX, y, "3", 2, 2, recNameUpper)
        y += 70
        val recAddrUpper = receiverAddress.uppercase()
        // Narrower 25-character wrap because these lines are right-aligned at 16 dots per
        // character; a full 25-char line starts at x = 380.
        val recLines = splitText(recAddrUpper, 25)
        for (ln in recLines.take(4)) {
            val lineX = getRightX(ln, 1, fontWidth = FONT_3_WIDTH)
            textCmd(lineX, y, "3", 1, 1, ln)
            y += 50
        }
        if (receiverPhone.isNotBlank()) {
            val phoneStr = context.getString(R.string.tel_label, receiverPhone)
            // Measured at the default 14-dot width, since this line uses font "2".
            val phoneX = getRightX(phoneStr, 1)
            textCmdBold(phoneX, y, "2", 1, 1, phoneStr)
            y += 40
        }

        cmd("BAR 10,860, 790, 4\n")

        // --- FOOTER BARCODE ---
        val barcodeTextY = 864
        val barcodeTopPadding = 13
        val finalLabelY = barcodeTextY + barcodeTopPadding
        val barcodeGap = 10
        val barcodeH = 150
        // Label at 877, plus about 30 dots of text height and a 10-dot gap, puts the barcode top
        // at 917, so 150 dots of bars end at 1067, above the rule at 1080.
        val finalBarcodeY = finalLabelY + 30 + barcodeGap

        val labelScale = 1
        // Centered on the 800-dot default canvas at scale 1.
        val labelX = getCenterX(itemNumberLabel, labelScale)

        textCmdBold(labelX, finalLabelY, "3", labelScale, labelScale, itemNumberLabel)

        val estimatedWidth = estimateCode128Modules(barcodeValue)
        val contentWidth = 760
        // Scale is fit to 760 dots, clamped to 2..6; e.g. "123456" gives 760/68 = 11, clamped to
        // 6, so 408 dots starting at x = 196.
        var scale = contentWidth / estimatedWidth
        if (scale > 6) scale = 6
        scale = maxOf(2, scale)

        val finalPixelWidth = estimatedWidth * scale
        val logicalStartX = (800 - finalPixelWidth) / 2
        val safeBarcodeX = maxOf(10, logicalStartX)

        cmd("BARCODE $safeBarcodeX,$finalBarcodeY,\"128\",$barcodeH,0,0,$scale,$scale,\"$barcodeValue\"\n")

        // --- CONTENT ---
        y = 1080
        cmd("BAR 10,$y, 790, 4\n")
        y += 20

        val contentStr = context.getString(R.string.content_label, item.quantity, item.name)
        textCmdBold(SAFE_MARGIN_LEFT, y, "3", 1, 1, contentStr)

        // The description line appears only for a non-blank custom detail, and only its first
        // wrapped line is printed.
        if (!item.customDetail.isNullOrBlank()) {
            y += 40
            val desc = context.getString(R.string.desc_label_prefix, item.customDetail)
            val wrappedDesc = splitText(desc, 35)
            for (s in wrappedDesc.take(1)) textCmdBold(SAFE_MARGIN_LEFT, y, "3", 1, 1, s)
        }

        cmd("PRINT 1,1\n")
        return baos.toByteArray()
    }

    /**
     * Greedy word wrap: a word moves to a new line when adding it plus a space would pass the
     * limit; e.g. "AB CDE FGHIJ" at 10 gives "AB CDE" and "FGHIJ".
     */
    private fun splitText(text: String, limit: Int): List<String> {
        // Splits on single spaces, so runs of spaces become empty words that keep the extra
        // spaces; a word longer than the limit stays whole on its own line.
        val words = text.split(" ")
        val lines = ArrayList<String>()
        var current = StringBuilder()
        for (word in words) {
            if (current.isNotEmpty() && current.length + word.length + 1 > limit) {
                lines.add(current.toString()); current = StringBuilder()
            }
            if (current.isNotEmpty()) current.append(" ")
            current.append(word)
        }
        // Empty input gives an empty list, because the only word is empty and nothing is ever
        // added.
        if (current.isNotEmpty()) lines.add(current.toString())
        return lines
    }

    /**
     * Returns a complete BITMAP command for the drawable, or null so that callers draw text in
     * place of the logo.
     */
    private fun getBitmapBytes(context: Context, resourceId: Int, x: Int, y: Int, targetWidth: Int): ByteArray? {
        try {
            val originalBitmap = BitmapFactory.decodeResource(context.resources, resourceId) ?: return null
            // Rounds the width down to a multiple of 8 so every row fills whole bytes, e.g. 150
            // becomes 144; widths under 8 become 0, the scaling call throws, and null is returned.
            val safeTargetWidth = (targetWidth / 8) * 8
            val ratio = originalBitmap.height.toFloat() / originalBitmap.width.toFloat()
            val targetHeight = (safeTargetWidth * ratio).toInt()
            // Aspect ratio is kept; scaling without filtering samples the nearest pixels.
            val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, safeTargetWidth, targetHeight, false)

            val width = scaledBitmap.width
            val height = scaledBitmap.height
            // Equals width / 8 here because the width is already a multiple of 8.
            val widthBytes = (width + 7) / 8

            val baos = ByteArrayOutputStream()
            // Header is followed directly by raw row bytes, which are not text, hence the binary
            // writes below.
            baos.write("BITMAP $x,$y,$widthBytes,$height,0,".toByteArray(Charsets.ISO_8859_1))

            for (hy in 0 until height) {
                for (bx in 0 until widthBytes) {
                    var byteVal = 0
                    for (bit in 0 until 8) {
                        val px = (bx * 8) + bit
                        if (px < width) {
                            val color = scaledBitmap.getPixel(px, hy)
                            val r = Color.red(color)
                            val g = Color.green(color)
                            val b = Color.blue(color)
                            val luminance = (0.299 * r + 0.587 * g + 0.114 * b)
                            // A pixel counts as ink only when it is dark and mostly opaque, so
                            // transparent areas stay blank; mid-gray 128 is not below the
                            // threshold and stays blank.
                            if (luminance < 128 && Color.alpha(color) > 128) {
                                // Bits are packed most significant first, so the leftmost pixel of
                                // each group of eight is bit 7.
                                byteVal = byteVal or (1 shl (7 - bit))
                            }
                        }
                    }
                    // Inverts the byte so ink pixels are sent as 0 bits and blank pixels as 1
                    // bits.
                    byteVal = byteVal xor 0xFF
                    baos.write(byteVal)
                }
            }
            baos.write("\n".toByteArray(Charsets.ISO_8859_1))
            return baos.toByteArray()
        } catch (e: Exception) {
            // Any failure while decoding or converting is logged and turned into null, which
            // selects the text fallback in both layouts.
            e.printStackTrace()
            return null
        }
    }
}
