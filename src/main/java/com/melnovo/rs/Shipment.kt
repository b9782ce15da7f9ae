/*
 * Holds one shipment's receiver, quote, delivery documents, items and payments. The balance
 * figures are recomputed from paymentHistory through MoneyMath rather than stored, so each access
 * reflects the current list.
 */
package com.melnovo.rs

data class Shipment(
    val id: String,
    val vesselId: String,
    val customerId: String,
    val receiverName: String,
    val receiverAddress: String,
    val receiverPhone: String = "",
    val quotePrice: Double? = null,
    val isDelivered: Boolean = false,
    val invoicePdfUrl: String? = null,
    val shippingPdfUrl: String? = null,
    val deliveryIdUrl: String? = null,
    val deliverySignatureUrl: String? = null,
    val paidInFullDate: String? = null,
    val deliveredBy: String? = null,
    val deliveredAt: String? = "",
    val createdAt: String = "",
    val items: List<QuoteItem> = emptyList(),
    val sentToPos: Boolean = false,
    val paymentHistory: List<Payment> = emptyList()
) {
    // Derived from the payment history on each access.
    val amountPaid: Double
        get() = MoneyMath.sum(paymentHistory.map { it.amount })

    /**
     * A null quotePrice is treated as 0.0 before amountPaid is subtracted.
     */
    val amountRemaining: Double
        get() = MoneyMath.subtract(quotePrice ?: 0.0, amountPaid)

    /**
     * A recorded paidInFullDate counts as paid regardless of payments; otherwise a zero or missing
     * quote never counts as paid, and the comparison is left to MoneyMath.
     */
    val isPaidInFull: Boolean
        get() = paidInFullDate != null || ((quotePrice ?: 0.0) > 0.0 && MoneyMath.isPaidInFull(quotePrice ?: 0.0, amountPaid))
}
