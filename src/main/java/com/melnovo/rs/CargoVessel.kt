package com.melnovo.rs

/**
 * Represents a cargo vessel and its booking information
 */
data class CargoVessel(
    val id: String,
    val type: VesselType,
    val bookingNumber: String,
    val trackingNumber: String = "",
    val originCity: String,
    val originCountry: String,
    val destinationCity: String,
    val destinationCountry: String,
    val shippingDate: String,
    val deliveryDate: String?,
    val isTracking: Boolean = true,
    val createdAt: String = "",
    val shipments: List<Shipment> = emptyList(),
    val totalRevenue: Double = 0.0,
    val customerCount: Int = 0,
    val totalItemCount: Int = 0
) {
    val items: List<QuoteItem> get() = shipments.flatMap { it.items }
}
