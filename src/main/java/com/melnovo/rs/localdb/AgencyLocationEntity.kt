package com.melnovo.rs.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Mirrors AgencyLocation field for field, in the same order.
 */
@Entity(tableName = "agency_locations")
data class AgencyLocationEntity(
    @PrimaryKey val id: String,
    val locationNumber: String,
    val name: String,
    val city: String,
    val stateProvince: String,
    val country: String,
    val fullAddress: String,
    val managerEmail: String,
    val managerName: String,
    val managerPhone: String,
    val zipCode: String,
    val latitude: Double,
    val longitude: Double,
    val imageUrl: String,
    val hoursOfOperation: String,
    val createdAt: Long
)
