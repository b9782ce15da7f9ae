/*
 * Defines the point-of-sale tabs in declaration order, each pairing a title string resource with a
 * Material icon.
 */
package com.melnovo.rs.operations.pos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

import com.melnovo.rs.R

/**
 * titleResId is an Android resource id, so it must be resolved to text through resources before
 * display.
 */
enum class PosTab(val titleResId: Int, val icon: ImageVector) {
    SALE(R.string.pos_tab_new_sale, Icons.Default.ShoppingCart),
    DAILY(R.string.pos_tab_daily, Icons.Default.Today),
    REPORT(R.string.pos_tab_report, Icons.Default.Assessment),
    LOST(R.string.pos_tab_lost_items, Icons.Default.Warning)
}
