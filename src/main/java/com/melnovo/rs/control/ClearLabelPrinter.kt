/*
 * Clears only the label printer: its name and MAC go to the repository as null, while the receipt
 * and invoice printer values are re-sent exactly as read from the current settings state.
 */
package com.melnovo.rs.control

import androidx.compose.runtime.State
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.shipments.ShippingRepository

fun clearLabelPrinter(
    repository: ShippingRepository,
    settings: State<CompanySettings>
) {
    repository.updatePrinterConfiguration(
        labelPrinterName = null,
        labelPrinterMac = null,
        receiptPrinterName = settings.value.receiptPrinterName,
        receiptPrinterMac = settings.value.receiptPrinterMac,
        invoicePrinterName = settings.value.invoicePrinterName,
        invoicePrinterMac = settings.value.invoicePrinterMac
    )
}
