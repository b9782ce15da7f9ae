/*
 * Asset states, each carrying a display label such as "In Repair".
 */
package com.melnovo.rs.operations.asset

enum class AssetStatus(val label: String) {
    AVAILABLE("Available"),
    ASSIGNED("Assigned"),
    REPAIR("In Repair"),
    LOST("Lost"),
    DAMAGED("Damaged"),
    RETIRED("Retired")
}
