/*
 * Bundles seven Compose colors into one immutable value; as a data class it gets equality and
 * copy.
 */
package com.melnovo.rs.customers

import androidx.compose.ui.graphics.Color

data class CustomerItemColors(
    val cardBg: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val iconTint: Color,
    val iconBg: Color,
    val accent: Color,
    val gold: Color
)
