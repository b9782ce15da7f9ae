/*
 * Logs one dated action by a person on an asset.
 */
package com.melnovo.rs.operations.asset

import java.util.Date
import java.util.UUID

/**
 * Action is free text.
 */
data class AssetHistory(
    val id: String = UUID.randomUUID().toString(),
    val assetId: String = "",
    val date: Date = Date(),
    val action: String = "",
    val personId: String = ""
)
