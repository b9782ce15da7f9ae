/*
 * Offers the document actions for one shipment, looking the customer and the shipment up by id in
 * the repository's customer flow on every recomposition. Generate writes the invoice PDF on IO,
 * keeps it in invoiceFile and uploads it. View, save-as-image and manifest then work from that
 * file, from the shipment's uploaded URL, or from the shipment itself. The busy flag, set by
 * generate and manifest, disables all four buttons, so two long jobs never overlap.
 */
package com.melnovo.rs.shipments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Shipment
import com.melnovo.rs.print.InvoicePdfGenerator
import com.melnovo.rs.print.ShippingInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ManifestPdfTask
import unnamed.saveImageToGallery

/**
 * The documents of one stored shipment (route "invoice_create/{customerId}/{shipmentId}?mode=…",
 * opened when a shipment is created): its invoice PDF (generate and upload, view, save as image)
 * and its manifest PDF.
 */
@Composable
fun InvoiceScreen(navController: NavController, customerId: String, shipmentId: String) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val customers by repository.customers.collectAsStateWithLifecycle()
    // settings and userProfile stay State objects: generate reads .value at click time, while the
    // manifest task receives the State objects themselves.
    val settings = repository.settings.collectAsStateWithLifecycle()
    val userProfile = repository.userProfile.collectAsStateWithLifecycle()
    // Because customers is a flow, a shipment that is stored after the screen opens appears on a
    // later recomposition; until then the not-found text shows.
    val customer = customers.find { it.id == customerId }
    val shipment = customer?.shipments?.find { it.id == shipmentId }
    // Null until a generation in this composition succeeds; plain remember means it resets when
    // the screen is recreated.
    var invoiceFile by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Called from the launches below, which run on Main so that a toast after a suspension has a looper.
    fun toast(id: Int) = Toast.makeText(context, context.getString(id), Toast.LENGTH_SHORT).show()

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.tax_invoice_caps)) },
            navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) } }
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // No buttons are shown until both the customer and the shipment are found.
            if (customer == null || shipment == null) {
                Text(stringResource(R.string.invoice_shipment_not_found))
            } else {
                Text(stringResource(R.string.shipment_number_label, shipment.id))
                Text(customer.name)
                // A missing quote price is shown as 0.0.
                Text(stringResource(R.string.invoice_summary, shipment.items.size, InvoicePdfGenerator.formatCurrencyPdf(shipment.quotePrice ?: 0.0)))
                Button(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = {
                    busy = true
                    scope.launch(Dispatchers.Main) {
                        try {
                            // The PDF is written on IO, billed with the profile's full name as it
                            // is at click time.
                            val file = withContext(Dispatchers.IO) { generateInvoice(context, customer, shipment, settings.value, userProfile.value.fullName) }
                            // The file is kept before the upload, so if the upload throws, view
                            // and save-as-image still have it.
                            invoiceFile = file
                            // Without an answer the upload stays queued for the sync worker.
                            toast(if (repository.uploadInvoicePdf(file, shipment.id) != null) R.string.invoice_uploaded else R.string.invoice_upload_queued)
                        } catch (e: Exception) {
                            // Both a failed generation and a failed upload call end in this one
                            // message.
                            toast(R.string.toast_failed_create_pdf)
                        }
                        // Reached after either outcome, because the catch takes every Exception.
                        busy = false
                    }
                }) { Text(stringResource(R.string.invoice_generate)) }
                // Enabled when there is something to show, either a file made in this session or
                // an uploaded URL.
                OutlinedButton(enabled = !busy && (invoiceFile != null || !shipment.invoicePdfUrl.isNullOrBlank()), modifier = Modifier.fillMaxWidth(), onClick = {
                    scope.launch(Dispatchers.Main) {
                        // The uploaded invoice when there is one, else the one just made.
                        val url = shipment.invoicePdfUrl
                        // An uploaded URL wins; if fetching it gives null, the local file is used
                        // instead. For example, with a URL set, a null fetch and nothing
                        // generated, file is null and the toast below shows.
                        val file = if (!url.isNullOrBlank()) repository.getPdfFileForViewing(url, shipment.id) ?: invoiceFile else invoiceFile
                        if (file != null) openPdf(context, file) else toast(R.string.toast_failed_create_pdf)
                    }
                }) { Text(stringResource(R.string.invoice_view)) }
                // Enabled only while invoiceFile is set, which is what the !! below relies on; an
                // uploaded URL alone does not enable it.
                OutlinedButton(enabled = !busy && invoiceFile != null, modifier = Modifier.fillMaxWidth(), onClick = {
                    scope.launch(Dispatchers.Main) {
                        try {
                            // Rendering and JPEG writing run on IO; the toasts run back on Main.
                            withContext(Dispatchers.IO) { saveFirstPageAsImage(context, invoiceFile!!) }
                            toast(R.string.image_saved_to_gallery)
                        } catch (e: Exception) {
                            toast(R.string.error_saving_image)
                        }
                    }
                }) { Text(stringResource(R.string.invoice_save_image)) }
                // The manifest does not depend on the invoice, so this button needs only !busy.
                OutlinedButton(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = {
                    busy = true
                    scope.launch(Dispatchers.Main) {
                        try {
                            // The task is built and invoked on IO, and the file it returns is
                            // opened on Main.
                            openPdf(context, withContext(Dispatchers.IO) { ManifestPdfTask(context, shipment, customer, settings, userProfile)() })
                        } catch (e: Exception) {
                            toast(R.string.toast_failed_create_pdf)
                        }
                        busy = false
                    }
                }) { Text(stringResource(R.string.shipment_manifest_caps)) }
            }
        }
    }
}

/** Writes the shipment's invoice to cacheDir/invoice_<id>.pdf, dated today and billed to its customer. */
internal fun generateInvoice(context: Context, customer: Customer, shipment: Shipment, settings: CompanySettings, generatedBy: String): File {
    // Invoice date and due date are both today, formatted with the app's storage pattern.
    val today = SimpleDateFormat(AppDateUtils.STORAGE_PATTERN, Locale.US).format(Date())
    // The invoice number is the shipment id, and a missing quote becomes 0.0. City, state and zip
    // form one line: for example A, B and 1 give "A, B 1". The output path is fixed per shipment,
    // so each generation targets the same file.
    return InvoicePdfGenerator.generateInvoicePdf(
        context = context,
        shipmentId = shipment.id,
        invoiceNumber = shipment.id,
        quotePrice = shipment.quotePrice ?: 0.0,
        items = shipment.items,
        receiverName = shipment.receiverName,
        receiverAddress = shipment.receiverAddress,
        vesselId = shipment.vesselId,
        shipFrom = ShippingInfo(settings.companyName, settings.streetAddress, "${settings.city}, ${settings.state} ${settings.zipCode}", settings.phoneNumber, settings.userEmail),
        invoiceDate = today,
        dueDate = today,
        outputFile = File(context.cacheDir, "invoice_${shipment.id}.pdf"),
        customerAddress = customer.address,
        amountPaid = shipment.amountPaid,
        amountRemaining = shipment.amountRemaining,
        isPaidInFull = shipment.isPaidInFull,
        paidInFullDate = shipment.paidInFullDate,
        paymentHistory = shipment.paymentHistory,
        generatedBy = generatedBy,
        settings = settings
    )
}

/** Hands the PDF to a viewer app through the FileProvider. */
private fun openPdf(context: Context, file: File) {
    // The authority must match the FileProvider the app declares, and the file must lie in a
    // directory that provider exposes, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // The read grant lets the chosen viewer open the content URI.
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A chooser with no title, so the user picks the viewer each time.
    context.startActivity(Intent.createChooser(intent, null))
}

/** Renders the PDF's first page on white into a JPEG and adds it to the gallery. */
private fun saveFirstPageAsImage(context: Context, pdf: File) {
    // The JPEG goes to the cache under the PDF's base name, so invoice_X.pdf gives invoice_X.jpg.
    val image = File(context.cacheDir, pdf.nameWithoutExtension + ".jpg")
    // Only page 0 is rendered; if it cannot be opened, the exception reaches the caller's catch
    // and the error toast.
    PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
        renderer.openPage(0).use { page ->
            // Twice the page's point size, so text stays sharp.
            val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
            // JPEG has no alpha channel, and pixels left transparent would come out black.
            bitmap.eraseColor(Color.WHITE)
            // With a null clip and transform, the page is scaled to fill the whole bitmap, which
            // is what makes the doubled size take effect.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }
    saveImageToGallery(context, Uri.fromFile(image).toString())
}
