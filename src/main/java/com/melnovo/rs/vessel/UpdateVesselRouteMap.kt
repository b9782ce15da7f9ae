/*
 * Turns a successful tracking result into map points. Each event location is geocoded in reverse
 * list order, and consecutive hits within 0.001 degrees are merged. One position is then marked
 * current: either a point placed along the path between two dated stops around now, or the latest
 * event not prefixed EST:. Results go to mapPoints and to TrackingCache under cacheKey, while
 * isLoading and hasError report progress. Geocoding runs synchronously on the calling thread.
 */
package com.melnovo.rs.vessel

import android.content.Context
import android.location.Geocoder
import android.util.Log

import androidx.compose.runtime.MutableState

import com.melnovo.rs.LiveTrackingStatus
import com.melnovo.rs.R
import com.melnovo.rs.TrackingEventData

import kotlin.math.abs

import org.osmdroid.util.GeoPoint

fun updateVesselRouteMap(
    context: Context,
    trackingStatus: LiveTrackingStatus,
    cacheKey: String,
    isLoading: MutableState<Boolean>,
    mapPoints: MutableState<List<MapPoint>>,
    hasError: MutableState<Boolean>
) {
    try {
        isLoading.value = true
        val geocoder = Geocoder(context)
        val geocodedPoints = mutableListOf<MapPoint>()
        val eventPointMap = mutableListOf<Pair<TrackingEventData, MapPoint>>()
        // Any status other than Success makes this cast throw, and the catch then sets hasError.
        val successEvents = (trackingStatus as LiveTrackingStatus.Success).events.reversed()

        for (event in successEvents) {
            val cleanLoc = event.location.expandLocationForGeocoding()
            // Asks for at most one match. Locations with no match are left out of both lists.
            val res = geocoder.getFromLocationName(cleanLoc, 1)
            if (!res.isNullOrEmpty()) {
                val lat = res[0].latitude
                val lon = res[0].longitude
                val last = geocodedPoints.lastOrNull()
                val newPoint = MapPoint(lat, lon, event.location, isCurrent = false)
                // Compares only against the last added point. For example, latitudes 51.9000 and
                // 51.9004 with the same longitude differ by 0.0004, so the second event reuses the
                // earlier point.
                if (last == null || (abs(last.lat - lat) > 0.001 || abs(last.lon - lon) > 0.001)) {
                    geocodedPoints.add(newPoint)
                    eventPointMap.add(event to newPoint)
                } else {
                    eventPointMap.add(event to last)
                }
            }
        }

        var currentSet = false
        val now = System.currentTimeMillis()

        // Walks consecutive pairs. With fewer than two entries the range is empty, and pairs with
        // unparseable dates are skipped.
        for (i in 0 until eventPointMap.size - 1) {
            val (startEvent, startPoint) = eventPointMap[i]
            val (endEvent, endPoint) = eventPointMap[i + 1]

            val t1 = parseTrackingDate(startEvent.date) ?: continue
            val t2 = parseTrackingDate(endEvent.date) ?: continue

            // now must fall in [t1, t2). If t2 is not after t1, the range is empty and the pair
            // never matches.
            if (now in t1 until t2) {
                val totalDuration = t2 - t1
                val elapsed = now - t1
                // For example, t1 = 1000, t2 = 5000 and now = 2000 give a fraction of 0.25 along
                // the path.
                val fraction = if (totalDuration > 0) elapsed.toDouble() / totalDuration else 0.0

                // Place the vessel along the routed path between the two stops
                val start = GeoPoint(startPoint.lat, startPoint.lon)
                val end = GeoPoint(endPoint.lat, endPoint.lon)
                val smartSegments = start.getSmartPathSegments(end)
                val interpolatedGeo = smartSegments.interpolateAlongPath(fraction)

                geocodedPoints.add(MapPoint(interpolatedGeo.latitude, interpolatedGeo.longitude, context.getString(R.string.en_route_to, endEvent.location), isCurrent = true))
                currentSet = true
                break
            }
        }

        if (!currentSet && geocodedPoints.isNotEmpty()) {
            // Searches the original, unreversed order and adds a separate current marker at that
            // event's geocoded point.
            val lastActualEvent = trackingStatus.events.firstOrNull { !it.description.startsWith("EST:") }
            if (lastActualEvent != null) {
                val match = eventPointMap.find { it.first == lastActualEvent }
                if (match != null) {
                    val p = match.second
                    geocodedPoints.add(p.copy(title = context.getString(R.string.current_location_prefix, p.title), isCurrent = true))
                    currentSet = true
                }
            }
            if (!currentSet) {
                // If that event had no geocoded point, the last point is flagged current instead
                // of adding one.
                val lastIdx = geocodedPoints.indices.last()
                geocodedPoints[lastIdx] = geocodedPoints[lastIdx].copy(isCurrent = true)
            }
        }

        // An empty list, for example when nothing geocodes, sets an error and leaves mapPoints
        // unchanged.
        if (geocodedPoints.isNotEmpty()) {
            mapPoints.value = geocodedPoints
            TrackingCache.putMapPoints(cacheKey, geocodedPoints)
            hasError.value = false
        } else {
            hasError.value = true
        }
    } catch (e: Exception) {
        Log.e("OSM_MAP", "Geocoding failed", e)
        hasError.value = true
    } finally {
        // Runs after success, error or exception, so the loading flag is always cleared.
        isLoading.value = false
    }
}
