/*
 * Keeps one shipment's details in a state flow and turns them into a one-page A4 invoice PDF in
 * the app's cache directory, exposing a content URI for it. The init block seeds the details.
 * generateInvoicePdf reads them, draws the header, bill-to block, item row, totals and footer onto
 * a PdfDocument canvas, writes the file and then publishes the URI. It runs synchronously on the
 * caller's thread, and isGeneratingPdf is true only for the length of that call. clearInvoicePdf
 * resets the URI but leaves the cached file in place.
 */
package com.melnovo.rs.shipments

import android.app.Application
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.R
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import javax.inject.Inject
import kotlin.io.use
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for displaying detailed information about a specific shipment.
 */
class ShipmentViewModel @Inject constructor(
  private val shipmentRepository: ShipmentRepository,
  private val application: Application
) : ViewModel() {

  /**
   * Null until the init coroutine assigns it, and generateInvoicePdf returns early while it is
   * null.
   */
  private val _shipmentDetails = MutableStateFlow<ShipmentDetails?>(null)
  val shipmentDetails: StateFlow<ShipmentDetails?> = _shipmentDetails.asStateFlow()

  /**
   * Null whenever no finished PDF is available, because each generation clears it first and sets
   * it only after the file is written.
   */
  private val _invoicePdfUri = MutableStateFlow<Uri?>(null)
  val invoicePdfUri: StateFlow<Uri?> = _invoicePdfUri.asStateFlow()

  /**
   * Set at the start of generateInvoicePdf and cleared in its finally block or on its early
   * return, so it can't stay stuck at true.
   */
  private val _isGeneratingPdf = MutableStateFlow(false)
  val isGeneratingPdf: StateFlow<Boolean> = _isGeneratingPdf.asStateFlow()

  init {
    // Mocking a default shipment details for example
    viewModelScope.launch {
      // These fixed values are what every generated invoice currently prints.
      _shipmentDetails.value = ShipmentDetails(
        "S0012345",
        "RapidService",
        "Sam Carter",
        "TK987654321",
        "New York, USA",
        "Lagos, Nigeria",
        "2x Pallets of electronics, 150kg",
        ShipmentStatus.IN_TRANSIT,
        4500.50
      )
    }
  }

  fun fetchShipmentDetails(shipmentId: String) {
    viewModelScope.launch {
    }
  }

  /**
   * Generates a single-page Invoice PDF for the current shipment using Android's built-in [PdfDocument].
   */
  fun generateInvoicePdf(shipmentId: String) {
    // A call made while a generation is in progress returns without touching the URI.
    if (_isGeneratingPdf.value) return
    _isGeneratingPdf.value = true
    // The URI is cleared before the null check on details, so a call with no details still leaves
    // it null.
    _invoicePdfUri.value = null

    val details = shipmentDetails.value ?: run {
      _isGeneratingPdf.value = false
      return
    }

    val context = application.applicationContext
    // The name comes from the shipmentId parameter, not details.id, so repeating a call with the
    // same id overwrites the earlier file.
    val file = File(context.cacheDir, "invoice_$shipmentId.pdf")

    // A4 in PDF points at 72 per inch, so 595 by 842, with page number 1.
    val a4Width = 595
    val a4Height = 842
    val pageInfo = PdfDocument.PageInfo.Builder(a4Width, a4Height, 1).create()
    val pdfDocument = PdfDocument()
    val page = pdfDocument.startPage(pageInfo)
    val canvas: Canvas = page.canvas

    // Pure styling paints
    fun textPaint(textSize: Float, color: Int = Color.BLACK, bold: Boolean = false): Paint {
      // Each call builds a new Paint, so later colour or size changes on one paint don't affect
      // the others.
      return Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.textSize = textSize
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      }
    }

    val lineSpacing = 20f
    val margin = 40f

    // Any exception is only logged, and the URI stays null from the earlier reset.
    try {
      // Header block
      val headerPaint = textPaint(30f, Color.DKGRAY, true)
      val bodyPaint = textPaint(12f, Color.BLACK)
      val boldBodyPaint = textPaint(14f, Color.BLACK, true)
      val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY
        strokeWidth = 1f
      }
      val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1976D2")
      }

      // Draw Header Background Bar
      canvas.drawRect(0f, 0f, a4Width.toFloat(), 60f, accentPaint)
      // headerPaint is recoloured and resized before anything is drawn with it, so its initial 30f
      // size never appears on the page.
      headerPaint.color = Color.WHITE
      headerPaint.textSize = 20f
      canvas.drawText(context.getString(R.string.pgc_freight_services), margin, 40f, headerPaint)
      headerPaint.textSize = 22f
      // At x = 595 - 40 - 150 = 405 the title starts near the right edge of the 60-point bar, with
      // baselines at y = 40.
      canvas.drawText(context.getString(R.string.tax_invoice_caps), a4Width - margin - 150f, 40f, headerPaint)

      var currentY = 100f

      // Invoice details block (Right aligned): each label ends 10 points before its value.
      boldBodyPaint.color = Color.DKGRAY
      boldBodyPaint.textSize = 14f
      val invoiceLabel = context.getString(R.string.invoice_hash_colon)
      // The printed invoice number is the tracking number, and the label ends at x = 445, left of
      // the value at 455.
      canvas.drawText(invoiceLabel, a4Width - margin - 110f - boldBodyPaint.measureText(invoiceLabel), currentY, boldBodyPaint)
      bodyPaint.textSize = 12f
      bodyPaint.color = Color.BLACK
      canvas.drawText(details.trackingNumber, a4Width - margin - 100f, currentY, bodyPaint)

      currentY += lineSpacing

      boldBodyPaint.color = Color.DKGRAY
      val dateLabel = context.getString(R.string.date_caps_colon)
      canvas.drawText(dateLabel, a4Width - margin - 110f - boldBodyPaint.measureText(dateLabel), currentY, boldBodyPaint)
      bodyPaint.color = Color.BLACK
      // This is the date of generation, not a date taken from the shipment.
      canvas.drawText(AppDateUtils.formatFromDate(Date()), a4Width - margin - 100f, currentY, bodyPaint)

      currentY += lineSpacing * 2

      // Bill To section (Left aligned)
      boldBodyPaint.textSize = 16f
      boldBodyPaint.color = accentPaint.color
      canvas.drawText(context.getString(R.string.bill_to_caps_colon), margin, currentY, boldBodyPaint)
      currentY += lineSpacing

      bodyPaint.color = Color.BLACK
      canvas.drawText(details.receiverName, margin, currentY, bodyPaint)
      currentY += lineSpacing
      canvas.drawText(context.getString(R.string.shipment_id_format, details.id), margin, currentY, bodyPaint)
      currentY += lineSpacing
      canvas.drawText(context.getString(R.string.route_origin_to_destination, details.origin, details.destination), margin, currentY, bodyPaint)

      currentY += 40f

      // Items Table Header Row
      val rowHeight = 30f
      // An alpha of 80 out of 255 gives a light tint for the table header. The total bar below
      // restores full opacity.
      accentPaint.alpha = 80
      // The tinted header row spans x = 40 to 555 and is 30 points tall, with text baselines 20
      // points below its top.
      canvas.drawRect(margin, currentY, a4Width - margin, currentY + rowHeight, accentPaint)

      boldBodyPaint.color = Color.BLACK
      boldBodyPaint.textSize = 14f
      canvas.drawText(context.getString(R.string.description_caps), margin + 10f, currentY + 20f, boldBodyPaint)
      canvas.drawText(context.getString(R.string.amount_usd_caps), a4Width - margin - 120f, currentY + 20f, boldBodyPaint)

      currentY += rowHeight

      // Items Table Row Content
      val cargoDetails = details.cargoDetails
      // String.format uses the default locale, so 4500.50 prints as "4500.50" in en-US but may use
      // a comma elsewhere.
      val formattedCost = String.format("%.2f", details.cost)
      bodyPaint.color = Color.BLACK
      canvas.drawText(cargoDetails, margin + 10f, currentY + 20f, bodyPaint)
      canvas.drawText(formattedCost, a4Width - margin - 120f, currentY + 20f, bodyPaint)

      // Advancing two row heights leaves one blank row's height below the single item row.
      currentY += rowHeight * 2

      // Footer divider
      canvas.drawLine(margin, currentY, a4Width - margin, currentY, dividerPaint)
      currentY += lineSpacing

      // Right side: Totals
      boldBodyPaint.color = Color.BLACK
      // Total labels start at x = 395 and their values at x = 435, the same column as the item
      // amount.
      canvas.drawText(context.getString(R.string.subtotal_caps_colon), a4Width - 200f, currentY, boldBodyPaint)
      bodyPaint.color = Color.BLACK
      canvas.drawText(formattedCost, a4Width - margin - 120f, currentY, bodyPaint)

      currentY += lineSpacing
      boldBodyPaint.color = Color.BLACK
      canvas.drawText(context.getString(R.string.tax_0_percent_colon), a4Width - 200f, currentY, boldBodyPaint)
      bodyPaint.color = Color.BLACK
      canvas.drawText(context.getString(R.string.zero_amount), a4Width - margin - 120f, currentY, bodyPaint)

      // The total bar starts 30 points below the tax line.
      currentY += lineSpacing * 1.5f
      accentPaint.alpha = 255
      canvas.drawRect(a4Width - 250f, currentY, a4Width - margin, currentY + rowHeight, accentPaint)
      boldBodyPaint.color = Color.WHITE
      canvas.drawText(context.getString(R.string.total_due_caps_colon), a4Width - 200f, currentY + 20f, boldBodyPaint)
      headerPaint.color = Color.WHITE
      headerPaint.textSize = 18f
      // The same formattedCost string feeds the item, subtotal and total lines, so all three
      // always show the same figure, and tax is a fixed resource string.
      canvas.drawText(context.getString(R.string.usd_format, formattedCost), a4Width - margin - 120f, currentY + 20f, headerPaint)

      // Left side: Payment Disclaimer
      bodyPaint.textSize = 10f
      bodyPaint.color = Color.BLACK
      // Anchored at y = 842 - 50 = 792 from the page bottom, independent of currentY.
      canvas.drawText(context.getString(R.string.thank_you_payment_due), margin, a4Height - 50f, bodyPaint)

      // The page must be finished before writeTo, or it is not included in the output.
      pdfDocument.finishPage(page)

      // Write to file
      FileOutputStream(file).use { out -> pdfDocument.writeTo(out) }
      pdfDocument.close()

      // Content URI for the cached file
      val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
      )
      // The URI is published only after the file is fully written, under the authority packageName
      // plus ".fileprovider".
      _invoicePdfUri.value = uri
    } catch (e: Exception) {
      Log.e("PDF_GEN", "Error generating PDF: ${e.message}", e)
    } finally {
      pdfDocument.close()
      // This runs on success, failure and exception alike.
      _isGeneratingPdf.value = false
    }
  }

  /**
   * This only resets the exposed URI; the cached PDF file stays on disk until it is overwritten.
   */
  fun clearInvoicePdf() {
    _invoicePdfUri.value = null
  }
}
