/*
 * Defines the Room vessels table, keyed by id; shipments reference that id and go when their
 * vessel is deleted.
 */
package com.melnovo.rs.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only deliveryDate may hold null; every other column is non-null.
 */
@Entity(tableName = "vessels")
data class VesselEntity(
    @PrimaryKey val id: String,
    val type: String,
    val bookingNumber: String,
    val trackingNumber: String,
    val originCity: String,
    val originCountry: String,
    val destinationCity: String,
    val destinationCountry: String,
    val shippingDate: String,
    val deliveryDate: String?,
    val isTracking: Boolean,
    val createdAt: String
)
