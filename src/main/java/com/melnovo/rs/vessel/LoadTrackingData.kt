/*
 * Shows tracking status for one tracking number in a Compose state. A cached value is used unless
 * a refresh is forced; otherwise the data is fetched on the IO dispatcher.
 */
package com.melnovo.rs.vessel

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melnovo.rs.CargoVessel
import com.melnovo.rs.LiveTrackingStatus
import com.melnovo.rs.UserRole
import com.melnovo.rs.shipments.ShippingRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadTrackingData(
    forceRefresh: Boolean,
    trackingNum: String,
    trackingStatus: MutableState<LiveTrackingStatus>,
    repository: ShippingRepository,
    userRole: UserRole?,
    userEmail: String,
    vessel: CargoVessel,
    context: Context
) {
    // A cache hit sets the state and returns without fetching. forceRefresh skips the lookup
    // entirely.
    if (!forceRefresh) {
        val cached = TrackingCache.get(trackingNum)
        if (cached != null) {
            trackingStatus.value = cached
            return
        }
    }

    // A non-forced reload keeps an existing Success on screen. A forced refresh always switches to
    // Loading first.
    if (forceRefresh || trackingStatus.value !is LiveTrackingStatus.Success) {
        trackingStatus.value = LiveTrackingStatus.Loading
    }

    withContext(Dispatchers.IO) {
        // A null role falls back to UserRole.USER.
        fetchTrackingStatus(repository, trackingNum, userRole ?: UserRole.USER, userEmail, forceRefresh, vessel, context, trackingStatus)
    }
}
