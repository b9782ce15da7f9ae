/*
 * Formats dollar amounts using the invoice PDF generator's currency rule.
 */
package com.melnovo.rs.print

class CurrencyFormatter {
    fun format(amount: Double): String {
        // Whole amounts drop decimals: 12.0 gives $12, while 12.5 gives $12.50.
        return InvoicePdfGenerator.formatCurrencyPdf(amount)
    }
}
