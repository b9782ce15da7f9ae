/*
 * Draws one asset row inside a card's column: a category icon, the asset's name with its category
 * and location, and a status label on the right with the assignee beneath it when one is set. The
 * instance holds the asset and three accent colours. Calling it with the card's ColumnScope
 * composes the row. It keeps no state of its own, so each recomposition reads the asset's fields
 * again.
 */
package com.melnovo.rs.operations.asset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AssetDashboardCardContent(
    private val asset: CompanyAsset,
    private val accentGold: Color,
    private val accentPaleGreen: Color,
    private val accentOrange: Color
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        with(cardScope) {
            Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Categories are matched as exact, case-sensitive strings. Any other value, such
                // as "transport", gets the generic briefcase icon.
                val icon = when (asset.category) {
                    "Transport" -> Icons.Default.LocalShipping
                    "Devices" -> Icons.Default.PhoneAndroid
                    "Warehouse" -> Icons.Default.Inventory
                    else -> Icons.Default.BusinessCenter
                }
                // The null content description marks the icon as decorative, since the text beside
                // it names the category.
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color.White.copy(alpha = 0.5f))
                Spacer(Modifier.width(16.dp))
                // Weight 1 gives this column all the width left in the row, which pushes the
                // status column to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = asset.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(text = "${asset.category} • ${asset.location}", color = Color.Gray, fontSize = 12.sp)
                }
                // Three statuses map to the accent colours passed in. Any other status is drawn in
                // red.
                val statusColor = when (asset.status) {
                    AssetStatus.AVAILABLE -> accentGold
                    AssetStatus.ASSIGNED -> accentPaleGreen
                    AssetStatus.REPAIR -> accentOrange
                    else -> Color.Red
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(text = asset.status.label, color = statusColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The assignee line is composed only when assignedTo is non-null.
                    asset.assignedTo?.let { Text(text = it, color = Color.White, fontSize = 12.sp) }
                }
            }
        }
    }
}
