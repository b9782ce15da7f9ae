/*
 * Immutable record of one shipment: its parties, tracking number, route, cargo, status and cost.
 */
package com.melnovo.rs.shipments

data class ShipmentDetails(
    val id: String,
    val senderName: String,
    val receiverName: String,
    val trackingNumber: String,
    val origin: String,
    val destination: String,
    val cargoDetails: String,
    val status: ShipmentStatus,
    val cost: Double
)
