/*
 * Shows one transfer's details and lets the user share its receipt as a PDF or PNG. The transfer
 * is read from the repository's collected list, and a one-time online fetch runs if it is not
 * there yet. Each receipt button generates its file off the main thread, then hands it to
 * shareFile, which wraps it in a FileProvider URI and opens the system share chooser.
 * TransferSummary renders the fields and is internal for use beyond this screen.
 */
package com.melnovo.rs.moneytransfer

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.R

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The transfer just sent (or any one opened from the list), with its receipt as a PDF or an image. */
@Composable
fun TransferConfirmationScreen(transactionId: String) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile by repository.userProfile.collectAsStateWithLifecycle()
    val transfers by repository.moneyTransfers.collectAsStateWithLifecycle()
    val transfer = transfers.find { it.transactionId == transactionId }
    var busy by remember { mutableStateOf(false) }
    // Runs once for each transaction id. The fetch result is ignored, so the screen leaves the
    // loading text only when the transfer shows up in the collected list.
    LaunchedEffect(transactionId) { if (transfer == null) repository.fetchTransferOnline(transactionId, false) }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_title_transfer_confirmation)) }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // If the transfer never shows up in the list, the loading text stays.
            if (transfer == null) Text("Loading transfer…") else {
                TransferSummary(transfer)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Two buttons from label and flag pairs: true makes the PDF, false the PNG
                    // image.
                    listOf("Receipt PDF" to true, "Receipt image" to false).forEach { (label, pdf) ->
                        Button(enabled = !busy, onClick = {
                            busy = true
                            scope.launch(Dispatchers.Main) {
                                // The file is generated on the IO dispatcher, then the coroutine
                                // returns to Main to reset busy and start the chooser.
                                val file = withContext(Dispatchers.IO) {
                                    // Only the PDF receives the user's name, or the email when the
                                    // name is blank.
                                    if (pdf) TransferReceiptPdfGenerator.generate(context, transfer, transfer.feeAmount, transfer.totalPaid, profile.fullName.ifBlank { profile.email })
                                    else TransferReceiptPdfGenerator.generateImage(context, transfer, transfer.feeAmount, transfer.totalPaid)
                                }
                                // One busy flag serves both buttons, so either receipt being
                                // generated disables both.
                                busy = false
                                shareFile(context, file, if (pdf) "application/pdf" else "image/png")
                            }
                        }) { Text(label) }
                    }
                }
            }
        }
    }
}

/** The transfer's parties, amounts, code and status as plain lines. */
@Composable
internal fun ColumnScope.TransferSummary(transfer: MoneyTransfer) {
    Text(MoneyTransferParityRules.displayTransactionId(transfer.transactionId), style = MaterialTheme.typography.titleMedium)
    Text("Pickup code: ${transfer.pickupCode}", style = MaterialTheme.typography.headlineSmall)
    Text("Status: ${transfer.status.name}")
    Text("Sender: ${transfer.senderName} · ${transfer.senderPhone} · ${transfer.senderCity}, ${transfer.senderCountry}")
    Text("Receiver: ${transfer.receiverName} · ${transfer.receiverPhone} · ${transfer.receiverCity}, ${transfer.receiverCountry}")
    Text("Amount: ${MoneyTransferNumberFormatter.money(transfer.amount)}")
    Text("Fee (${MoneyTransferNumberFormatter.percentFromFraction(transfer.feePercentage)}): ${MoneyTransferNumberFormatter.money(transfer.feeAmount)}")
    Text("Total paid: ${MoneyTransferNumberFormatter.money(transfer.totalPaid)}")
    // Uses the same fallback as the admin filter: the plain date when the date-time is blank.
    Text("Sent: ${MoneyTransferDateFormatter.displayDateTime(transfer.initiationDateTime.ifBlank { transfer.initiationDate })}")
    // The pickup line appears only once some pickup date is set. The agent name falls back to
    // processedBy.
    if (transfer.pickupDateTime != null || transfer.pickupDate != null) {
        Text("Picked up: ${MoneyTransferDateFormatter.displayDateTime(transfer.pickupDateTime ?: transfer.pickupDate)} by ${transfer.pickupAgentName.ifBlank { transfer.processedBy }}")
    }
}

/** Offers a generated file (receipt, report) to another app through the app's FileProvider. */
internal fun shareFile(context: Context, file: File, mimeType: String) {
    // The authority must match the FileProvider declared in the app's manifest, and the file must
    // sit in one of its configured paths, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // The read grant lets the chosen app open the content URI without any storage permission of
    // its own.
    val send = Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser is titled with the file name.
    context.startActivity(Intent.createChooser(send, file.name))
}
