/*
 * Shipment stages, declared so that ordinal order runs pending, then in transit, then delivered.
 */
package com.melnovo.rs.shipments

enum class ShipmentStatus {
    PENDING,
    IN_TRANSIT,
    DELIVERED
}
