/*
 * Describes one item in a point-of-sale sale, with its stock, shipment, loss and approval details
 * and a derived line total.
 */
package com.melnovo.rs.operations.pos

import com.melnovo.rs.MoneyMath
import java.util.UUID

/**
 * Each instance gets a fresh random UUID as its id unless one is passed. Because total sits in the
 * class body, it is left out of equals, copy and toString, and is recomputed through MoneyMath on
 * every read.
 */
data class PosSaleItem(
    val id: String = UUID.randomUUID().toString(),
    val originalItemId: String? = null,
    val name: String,
    val description: String = "",
    val price: Double,
    val quantity: Int = 1,
    val stock: Int = 1,
    val barcode: String? = null,
    val imageUri: String? = null,
    val shipmentId: String = "",
    val shipperName: String = "",
    val shippingDate: String = "",
    val isSold: Boolean = false,
    val isLostStolen: Boolean = false,
    val reportedLostBy: String = "",
    val reportedLostDate: String = "",
    val category: String = "",
    val reportedLocationId: String = "",
    val isAwaitingApproval: Boolean = false,
    val approvalStatus: String = ""
) {
    // Calculated property for quick totals
    val total: Double get() = MoneyMath.multiply(price, quantity.toDouble())
}
