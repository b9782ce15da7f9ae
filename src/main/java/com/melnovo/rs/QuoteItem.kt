/*
 * Describes one quoted item on a shipment: pricing, quantity, optional barcode and image, sale
 * state, lost-or-stolen reporting with approval status, and shipment and customer details.
 */
package com.melnovo.rs

import java.util.UUID

/**
 * Each instance gets a new random UUID id unless one is passed; the optional fields default to
 * null, other text fields to empty strings.
 */
data class QuoteItem(
    val id: String = UUID.randomUUID().toString(),
    val shipmentId: String = "",
    val salePrice: Double = 0.0,
    val name: String,
    val presetPrice: Double,
    val quantity: Int = 1,
    val customDetail: String? = null,
    val barcode: String? = null,
    val imageUri: String? = null,
    val createdAt: String? = null,
    val isSold: Boolean = false,
    val reportedLostBy: String = "",
    val isLostStolen: Boolean = false,
    val reportedLostDate: String = "",
    val reportedLocationId: String = "",
    val isAwaitingApproval: Boolean = false,
    val approvalStatus: String = "",
    // Copied from the shipment and its carrier when the item is added to one
    val customerId: String = "",
    val customerName: String = "",
    val isPaid: Boolean = false,
    val trackingNumber: String = "",
    val destinationCity: String = "",
    val vesselId: String = ""
)
