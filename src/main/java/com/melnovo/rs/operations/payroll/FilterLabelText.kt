/*
 * Renders one filter label as a composable object. It reads the shared selected-filter state on
 * every call, so the text and its color update whenever the selection changes.
 */
package com.melnovo.rs.operations.payroll

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melnovo.rs.R

internal class FilterLabelText(
    private val key: String,
    private val customDateStr: String,
    private val resId: Int,
    private val selectedFilterKey: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The custom filter shows its chosen date range only while it is the active filter
        val label =
            if (key == "Custom" && selectedFilterKey.value == "Custom") stringResource(R.string.filter_custom_format, customDateStr)
            else stringResource(resId)
        // Only the label whose key equals the shared selection is drawn black, and all others
        // white, so that label stands out from the rest.
        Text(
            text = label,
            color = if (selectedFilterKey.value == key) Color.Black else Color.White,
            fontSize = 12.sp
        )
    }
}
