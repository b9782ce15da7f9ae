/*
 * Stores a scanned printer in whichever slot the scan was started for. It then confirms with a
 * toast and ends scan mode by nulling scanningPrinterType.
 */
package com.melnovo.rs.control

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

fun saveScannedPrinter(
    name: String,
    mac: String,
    repository: ShippingRepository,
    context: Context,
    scanningPrinterType: MutableState<String?>,
    settings: State<CompanySettings>
) {
    // With "Receipt", for example, the receipt name and MAC take the new values while label and
    // invoice keep their settings values; any other type, including null, re-sends every current
    // value.
    repository.updatePrinterConfiguration(
        labelPrinterName = if (scanningPrinterType.value == "Label") name else settings.value.labelPrinterName,
        labelPrinterMac = if (scanningPrinterType.value == "Label") mac else settings.value.labelPrinterMac,
        receiptPrinterName = if (scanningPrinterType.value == "Receipt") name else settings.value.receiptPrinterName,
        receiptPrinterMac = if (scanningPrinterType.value == "Receipt") mac else settings.value.receiptPrinterMac,
        invoicePrinterName = if (scanningPrinterType.value == "Invoice") name else settings.value.invoicePrinterName,
        invoicePrinterMac = if (scanningPrinterType.value == "Invoice") mac else settings.value.invoicePrinterMac
    )
    Toast.makeText(context, context.getString(R.string.toast_printer_saved_successfully, name), Toast.LENGTH_SHORT).show()
    // This reset must come after the update, because every comparison above reads the type.
    scanningPrinterType.value = null
}
