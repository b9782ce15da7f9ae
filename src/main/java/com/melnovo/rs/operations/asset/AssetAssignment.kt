/*
 * Links one asset to one employee from an assigned date.
 */
package com.melnovo.rs.operations.asset

import java.util.Date
import java.util.UUID

/**
 * Status is plain text, separate from the AssetStatus enum.
 */
data class AssetAssignment(
    val id: String = UUID.randomUUID().toString(),
    val assetId: String = "",
    val employeeId: String = "",
    val assignedDate: Date = Date(),
    val returnDate: Date? = null,
    val status: String = "Assigned"
)
