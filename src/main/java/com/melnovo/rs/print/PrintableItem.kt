package com.melnovo.rs.print

/**
 * Holds pre-processed item data for printing and calculation.
 */
class PrintableItem(
    val description: String,
    val barcode: String,
    val quantity: Int,
    val unitPrice: Double,
    val totalPrice: Double
)
