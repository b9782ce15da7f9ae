/*
 * Resolves live tracking for a number in stages. Local events are published at once, server events
 * then replace them, and an admin's forced refresh can swap in externally fetched events and save
 * them back to the server. Every status that is published is also written to TrackingCache under
 * the tracking number. Any exception other than cancellation becomes an Error status.
 */
package com.melnovo.rs.vessel

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.LiveTrackingStatus
import com.melnovo.rs.R
import com.melnovo.rs.UserRole
import com.melnovo.rs.control.AccessControl
import com.melnovo.rs.shipments.ShippingRepository

import kotlinx.coroutines.CancellationException

internal suspend fun fetchTrackingStatus(
    repository: ShippingRepository,
    trackingNum: String,
    userRole: UserRole,
    userEmail: String,
    forceRefresh: Boolean,
    vessel: CargoVessel?,
    context: Context,
    trackingStatus: MutableState<LiveTrackingStatus>
) {
    try {
        // 1. Load Local Cache instantly
        val localEvents = repository.getLocalTrackingEvents(trackingNum)
        // Local events are published only when some exist, so an empty cache shows no error before
        // the server answers.
        if (localEvents.isNotEmpty()) {
            val containerNum = localEvents.firstOrNull()?.containerNumber ?: "Unknown"
            val status = LiveTrackingStatus.Success(localEvents, containerNum)
            TrackingCache.put(trackingNum, status)
            trackingStatus.value = status
        }

        // 2. Fetch from the server
        val serverEvents = repository.fetchServerSideTracking(trackingNum)
        // Falls back to "Unknown" when the server returns no events.
        val serverCargoNum = serverEvents.firstOrNull()?.containerNumber ?: "Unknown"

        // 3. Admin Override: If they clicked Refresh, fetch newest from GoComet and sync
        val isAdmin = AccessControl.getAccess(
            userRole,
            AppPermission.CONFIG_LIVE_TRACKING,
            userEmail,
        ) == AccessLevel.GRANTED

        var finalEvents = serverEvents
        var finalCargoNum = serverCargoNum

        // The external fetch needs both the tracking permission and forceRefresh. Otherwise the
        // server events are the result.
        if (isAdmin && forceRefresh) {
            Log.d("PGC_TRACK", "Admin: Fetching fresh data from GoComet for $trackingNum")
            val (goCometEvents, gocometLatestMove) = repository.fetchExternalGoCometTracking(trackingNum)
            // An empty external result leaves the server events in place, so a failed pull does
            // not replace them.
            if (goCometEvents.isNotEmpty()) {
                // Saving is skipped when no vessel is given, but the fresh events are still shown.
                vessel?.id?.let { id ->
                    repository.saveTrackingDataToServer(id, trackingNum, goCometEvents)
                }
                // For example, container C1 with latest move M becomes "C1|M".
                finalEvents = goCometEvents
                // Container number, with the latest move appended when present
                finalCargoNum = if (!gocometLatestMove.isNullOrBlank()) {
                    "${goCometEvents.first().containerNumber}|$gocometLatestMove"
                } else {
                    goCometEvents.first().containerNumber
                }
            }
        }

        if (finalEvents.isNotEmpty()) {
            val finalStatus = LiveTrackingStatus.Success(finalEvents, finalCargoNum)
            TrackingCache.put(trackingNum, finalStatus)
            trackingStatus.value = finalStatus
        } else {
            // When no stage produced events, admins and other users get different message
            // resources.
            val errorMsg = if (isAdmin) {
                context.getString(R.string.admin_no_tracking_pull_refresh)
            } else {
                context.getString(R.string.tracking_pending_hq)
            }
            val errStatus = LiveTrackingStatus.Error(errorMsg)
            TrackingCache.put(trackingNum, errStatus)
            trackingStatus.value = errStatus
        }
    } catch (e: CancellationException) {
        // Leaving the screen cancels the fetch: the cached events stay as they are.
        throw e
    } catch (e: Exception) {
        // The exception message fills the connection error string. An empty string is used when
        // the exception has no message.
        Log.e("PGC_TRACK", "Error fetching tracking", e)
        val errStatus =
            LiveTrackingStatus.Error(context.getString(R.string.connection_error, e.message ?: ""))
        TrackingCache.put(trackingNum, errStatus)
        trackingStatus.value = errStatus
    }
}
