/*
 * Defines the expense screen's four tabs, each pairing a title with a Material icon; declaration
 * order sets each entry's ordinal, so NEW is 0 and REPORTS is 3.
 */
package com.melnovo.rs.operations.expense

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.ui.graphics.vector.ImageVector

enum class ExpenseTab(val title: String, val icon: ImageVector) {
    NEW("New", Icons.Default.AddCircle),
    HISTORY("History", Icons.Default.List),
    BILLS("Bills", Icons.Default.EventNote),
    REPORTS("Reports", Icons.Default.PieChart)
}
