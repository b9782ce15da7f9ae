/*
 * Clears only the receipt printer: its name and MAC go to the repository as null, while the label
 * and invoice printer values are re-sent exactly as read from the current settings state.
 */
package com.melnovo.rs.control

import androidx.compose.runtime.State
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.shipments.ShippingRepository

fun clearReceiptPrinter(
    repository: ShippingRepository,
    settings: State<CompanySettings>
) {
    repository.updatePrinterConfiguration(
        labelPrinterName = settings.value.labelPrinterName,
        labelPrinterMac = settings.value.labelPrinterMac,
        receiptPrinterName = null,
        receiptPrinterMac = null,
        invoicePrinterName = settings.value.invoicePrinterName,
        invoicePrinterMac = settings.value.invoicePrinterMac
    )
}
