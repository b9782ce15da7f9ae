/*
 * Refreshes shipping data, agency data and access control in that order, while a shared flag is
 * set to true.
 */
package com.melnovo.rs

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.melnovo.rs.agency.AgencyRepository
import com.melnovo.rs.control.AccessControl
import com.melnovo.rs.shipments.ShippingRepository

internal suspend fun pullToRefreshAll(
    repository: ShippingRepository,
    agencyRepository: AgencyRepository,
    context: Context,
    isGlobalRefreshing: MutableState<Boolean>
) {
    isGlobalRefreshing.value = true
    // These steps run in sequence; if one throws, the rest are skipped and the exception is only
    // logged.
    try {
        repository.refreshAllData()
        agencyRepository.fetchAgencyData()
        AccessControl.init(context)
    } catch (e: Exception) {
        Log.e("RS_REFRESH", "Global pull-to-refresh failed", e)
    } finally {
        // Runs in finally, so the flag goes back to false after success or any exception.
        isGlobalRefreshing.value = false
    }
}
