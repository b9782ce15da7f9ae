/*
 * Fetches tracking events for a shipment from the server and mirrors them into the local database.
 * The trimmed tracking number is posted, a success reply is parsed into TrackingEventData, the
 * cached rows for that number are replaced, and the parsed list is returned. Any other outcome
 * falls back to the local copy.
 */
package com.melnovo.rs.shipments

import android.util.Log
import com.melnovo.rs.TrackingEventData
import com.melnovo.rs.localdb.TrackingEventEntity
import org.json.JSONObject

internal suspend fun ShippingRepository.fetchServerSideTrackingImpl(trackingNumber: String): List<TrackingEventData> {
    val cleanTN = trackingNumber.trim()
    
    // A blank number returns an empty list without a request or a cache read.
    if (cleanTN.isBlank()) return emptyList()
    try {
        val payload = JSONObject().apply { put("tracking_number", cleanTN) }
        val responseStr = sendPostRequest("get_tracking_events", payload)

        if (responseStr != null) {
            val json = JSONObject(responseStr)
            // Check 'events' array
            val eventsArray = json.optJSONArray("events")
            
            // Only a "success" status replaces the cache. A missing events array then yields an
            // empty list and clears the cached rows.
            if (json.optString("status") == "success") {
                val list = mutableListOf<TrackingEventData>()
                
                if (eventsArray != null) {
                    for (i in 0 until eventsArray.length()) {
                        val obj = eventsArray.getJSONObject(i)
                        list.add(TrackingEventData(
                            date = obj.optString("event_date"),
                            location = obj.optString("event_location"),
                            description = obj.optString("event_description"),
                            order = obj.optInt("event_order"), // Use optInt
                            containerNumber = obj.optString("container_number") 
                        ))
                    }
                }
                
                // Refresh local cache using the trimmed key
                dao.deleteTrackingEvents(cleanTN)
                // Rows are keyed by the trimmed number, so later reads with cleanTN find them.
                if (list.isNotEmpty()) {
                    dao.insertTrackingEvents(list.map { 
                        TrackingEventEntity(0, trackingNumber = cleanTN, date = it.date, location = it.location, description = it.description, eventOrder = it.order, containerNumber = it.containerNumber) 
                    })
                }
                
                return list
            }
        }
    } catch (e: Exception) { 
        Log.e("PGC_TRACKING", "Failed to fetch server tracking for $trackingNumber", e) 
    }
    
    // Reached on a null response, a non-success status or any exception, including one from
    // parsing or the database.
    return getLocalTrackingEvents(cleanTN)
}
