/*
 * Clears only the invoice printer: its name and MAC go to the repository as null, while the label
 * and receipt printer values are re-sent exactly as read from the current settings state.
 */
package com.melnovo.rs.control

import androidx.compose.runtime.State
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.shipments.ShippingRepository

fun clearInvoicePrinter(
    repository: ShippingRepository,
    settings: State<CompanySettings>
) {
    repository.updatePrinterConfiguration(
        labelPrinterName = settings.value.labelPrinterName,
        labelPrinterMac = settings.value.labelPrinterMac,
        receiptPrinterName = settings.value.receiptPrinterName,
        receiptPrinterMac = settings.value.receiptPrinterMac,
        invoicePrinterName = null,
        invoicePrinterMac = null
    )
}
