/*
 * Keeps tracking statuses and map point lists in two separate maps keyed by string; clear()
 * empties both at once.
 */
package com.melnovo.rs.vessel

import com.melnovo.rs.LiveTrackingStatus

/** Simple in-memory cache for tracking statuses and map points. Lives for the app process. */
object TrackingCache {
    val statusCache = mutableMapOf<String, LiveTrackingStatus>()
    val mapPointsCache = mutableMapOf<String, List<MapPoint>>()

    /**
     * Returns null for a number that was never put or was dropped by clear().
     */
    fun get(trackingNumber: String): LiveTrackingStatus? = statusCache[trackingNumber]

    fun put(trackingNumber: String, status: LiveTrackingStatus) {
        statusCache[trackingNumber] = status
    }

    fun getMapPoints(key: String): List<MapPoint>? = mapPointsCache[key]

    /**
     * A later put for the same key replaces the earlier list.
     */
    fun putMapPoints(key: String, points: List<MapPoint>) {
        mapPointsCache[key] = points
    }

    fun clear() {
        statusCache.clear()
        mapPointsCache.clear()
    }
}
