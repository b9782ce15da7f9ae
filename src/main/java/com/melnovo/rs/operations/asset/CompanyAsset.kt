/*
 * Describes one company asset: identity, purchase cost, location, status and current holder.
 */
package com.melnovo.rs.operations.asset

import java.util.Date
import java.util.UUID

/**
 * Defaults make a new asset AVAILABLE, unassigned, dated now, with zero cost.
 */
data class CompanyAsset(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val category: String = "",
    val serialNumber: String = "",
    val barcode: String? = null,
    val purchaseDate: Date = Date(),
    val cost: Double = 0.0,
    val location: String = "",
    val status: AssetStatus = AssetStatus.AVAILABLE,
    val assignedTo: String? = null,
)
