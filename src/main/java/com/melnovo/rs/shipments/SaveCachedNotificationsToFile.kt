/*
 * Persists notifications to cached_notifications.json as a JSON array, overwriting earlier
 * contents and logging rather than throwing on failure.
 */
package com.melnovo.rs.shipments

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShippingRepository.saveCachedNotificationsToFile(notifs: List<com.melnovo.rs.AppNotification>) {
        withContext(Dispatchers.IO) {
            try {
                val jsonArr = org.json.JSONArray()
                notifs.forEach { notif ->
                    val obj = org.json.JSONObject()
                    obj.put("id", notif.id)
                    // Keys here are camelCase, unlike the snake_case keys in the other cache
                    // files, so a reader must use these exact names.
                    obj.put("targetUserId", notif.targetUserId)
                    obj.put("title", notif.title)
                    obj.put("message", notif.message)
                    // The type is saved by its name and the read flag as 1 or 0, so a read
                    // notification stores isRead as 1.
                    obj.put("type", notif.type.name)
                    obj.put("relatedId", notif.relatedId)
                    obj.put("isRead", if(notif.isRead) 1 else 0)
                    obj.put("timestamp", notif.timestamp)
                    jsonArr.put(obj)
                }
                val file = java.io.File(context.filesDir, "cached_notifications.json")
                file.writeText(jsonArr.toString())
            } catch (e: Exception) {
                Log.e("PGC_DEBUG", "Failed to save notifications cache", e)
            }
        }
    }
