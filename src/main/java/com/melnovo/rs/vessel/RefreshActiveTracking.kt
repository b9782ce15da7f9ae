/*
 * Forces a fetch for the active tracking number, or shows a toast when there is no number to
 * refresh.
 */
package com.melnovo.rs.vessel

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.melnovo.rs.R

internal fun refreshActiveTracking(
    fetchTrackingData: (String, Boolean) -> Unit,
    context: Context,
    activeTrackingNumber: MutableState<String>,
    isRefreshing: MutableState<Boolean>
) {
    if (activeTrackingNumber.value.isNotBlank()) {
        fetchTrackingData(activeTrackingNumber.value, true)
    } else {
        Toast.makeText(
            context,
            context.getString(R.string.no_tracking_to_refresh),
            Toast.LENGTH_SHORT,
        ).show()
    }
    // Cleared on both paths right after the call returns, not when the fetch completes.
    isRefreshing.value = false
}
