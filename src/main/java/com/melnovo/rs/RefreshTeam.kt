/*
 * Raises the shared Compose refreshing flag, reloads the administration team through the
 * repository, then lowers the flag.
 */
package com.melnovo.rs

import androidx.compose.runtime.MutableState
import com.melnovo.rs.shipments.ShippingRepository

suspend fun refreshTeam(
    repository: ShippingRepository,
    isRefreshing: MutableState<Boolean>
) {
    isRefreshing.value = true
    repository.refreshAdministrationTeam()
    isRefreshing.value = false
}
