package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.R
import com.melnovo.rs.Shipment

/**
 * Persists quote from [quoteText] and shows the saved amount. Used by QuoteAndPaymentBlock.
 */
internal class SaveQuoteAndToast(
    private val repository: ShippingRepository,
    private val shipment: Shipment,
    private val itemsSubtotal: Double,
    private val context: Context,
    private val quoteText: MutableState<String>,
) {
    suspend fun run() {
        // Commas are stripped so "1,250.50" parses as 1250.5; blank or unparseable text becomes
        // 0.0.
        val inputQuote = quoteText.value.replace(",", "").toDoubleOrNull() ?: 0.0
        // The parsed value is stored even when it is 0.0.
        repository.updateShipmentQuote(shipment.id, inputQuote)
        // Without an entered quote, the subtotal plus 8.5% is shown instead
        val finalQuote = if (inputQuote > 0.001) inputQuote else itemsSubtotal * 1.085
        // Zero or negative input falls back, e.g. subtotal 100.0 shows 108.5.
        Toast.makeText(
            context,
            context.getString(R.string.quote_saved_as, formatAmount(finalQuote)),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
