/*
 * Default asset category and location names, as read-only lists of plain strings.
 */
package com.melnovo.rs.operations.asset

val defaultAssetCategories = listOf("Devices", "Office", "Warehouse", "Transport")

val defaultAssetLocations = listOf(
    "Kinshasa Office",
    "Kinshasa Warehouse",
    "Container",
    "Delivery Team",
    "USA Storage"
)
