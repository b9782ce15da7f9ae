/*
 * Tracks live tracking state: idle, loading, events loaded for a container, or failed.
 */
package com.melnovo.rs

sealed class LiveTrackingStatus {
    object Idle : LiveTrackingStatus()
    object Loading : LiveTrackingStatus()
    data class Success(val events: List<TrackingEventData>, val containerNumber: String) : LiveTrackingStatus()
    data class Error(val message: String) : LiveTrackingStatus()
}
