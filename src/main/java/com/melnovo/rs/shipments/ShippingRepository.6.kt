package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.melnovo.rs.AppNotification
import com.melnovo.rs.NotificationType
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.PgcDatabase
import com.melnovo.rs.localdb.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// This file shows one part of the ShippingRepository class. This part covers fetching,
// sending, marking, deleting and clearing notifications, and keeps a local cache of them.
// Members used here but declared in other parts:
//   private fun saveCachedNotificationsToFile(notifs: List<AppNotification>)
//   suspend fun sendPostRequest(action: String, jsonData: JSONObject): String?
//   fun buildPendingSyncAction(actionType: String, payloadJson: String): PendingSyncActionEntity
class ShippingRepository(private val context: Context) {
    private val dao: PgcDao = PgcDatabase.Companion.getDatabase(context).pgcDao()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starts from the file cache, so a failed first fetch still returns the last saved list.
     */
    private val _notifications = MutableStateFlow<List<AppNotification>>(loadCachedNotificationsFromFile())

    /** Loads the user's notifications from the server; falls back to the cached list on failure. */
    suspend fun fetchNotifications(userId: String): List<AppNotification> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply { put("targetUserId", userId) }
        val resJson = sendPostRequest("get_notifications", payload)
        if (resJson != null) {
            try {
                val jsonResponse = JSONObject(resJson)
                if (jsonResponse.optString("status") == "success") {
                    val jsonArray = jsonResponse.optJSONArray("notifications")
                    val liveList = mutableListOf<AppNotification>()
                    if (jsonArray != null) {
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            // An unknown or missing type falls back to SYSTEM_ALERT, a blank or
                            // literal "null" relatedId becomes "", and a missing timestamp uses
                            // the current time.
                            liveList.add(AppNotification(
                                id = obj.optString("id"),
                                targetUserId = obj.optString("targetUserId"),
                                title = obj.optString("title"),
                                message = obj.optString("message"),
                                type = runCatching { NotificationType.valueOf(obj.optString("type", "SYSTEM_ALERT")) }.getOrDefault(NotificationType.SYSTEM_ALERT),
                                relatedId = obj.optString("relatedId", null)?.takeIf { it.isNotBlank() && it != "null" } ?: "",
                                isRead = obj.optInt("isRead", 0) == 1,
                                timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                            ))
                        }
                    }
                    // A success with no array replaces the cache with an empty list.
                    _notifications.value = liveList
                    saveCachedNotificationsToFile(liveList)
                    return@withContext liveList
                }
            } catch (e: Exception) { Log.e("PGC_NOTIF", "Failed to parse notifications", e) }
        }
        // Reached on a null response, a non-success status or a parse error.
        return@withContext _notifications.value
    }

    fun sendNotification(notification: AppNotification) {
        repositoryScope.launch {
            try {
                val payload = JSONObject().apply {
                    put("id", notification.id); put("targetUserId", notification.targetUserId)
                    put("title", notification.title); put("message", notification.message)
                    put("type", notification.type.name); put("relatedId", notification.relatedId)
                    put("timestamp", notification.timestamp)
                }
                // The action is stored for SyncWorker before the direct request, so a failed or
                // interrupted send can still be retried later.
                dao.insertSyncAction(buildPendingSyncAction("save_notification", payload.toString()))
                SyncWorker.enqueue(context)
                sendPostRequest("save_notification", payload)
            } catch (e: Exception) { Log.e("PGC_NOTIF", "Failed to queue notification", e) }
        }
    }

    fun markNotificationRead(notificationId: String) {
        // The local change is made first, so the list updates whether or not the server call
        // succeeds.
        _notifications.update { list -> list.map { if (it.id == notificationId) it.copy(isRead = true) else it } }
        saveCachedNotificationsToFile(_notifications.value)
        repositoryScope.launch {
            try {
                val payload = JSONObject().apply { put("id", notificationId) }
                dao.insertSyncAction(buildPendingSyncAction("mark_notification_read", payload.toString()))
                SyncWorker.enqueue(context)
                sendPostRequest("mark_notification_read", payload)
            } catch (e: Exception) { Log.e("PGC_NOTIF", "Failed to queue mark read", e) }
        }
    }

    fun deleteNotification(notificationId: String) {
        if (notificationId.isBlank()) return
        _notifications.update { list -> list.filterNot { it.id == notificationId } }
        saveCachedNotificationsToFile(_notifications.value)
        // The system notification id is the string's hashCode, so this only removes a shown
        // notification posted under that same value.
        NotificationManagerCompat.from(context).cancel(notificationId.hashCode())
        repositoryScope.launch {
            // Delete is not queued like send and mark-read, so a failed request is only logged and
            // the local removal stands.
            try { sendPostRequest("delete_notification", JSONObject().apply { put("id", notificationId) }) }
            catch (e: Exception) { Log.e("RS_NOTIF", "Failed to delete notification", e) }
        }
    }

    fun clearAllNotifications() {
        // Local state is emptied before the request, regardless of its result.
        _notifications.value = emptyList()
        saveCachedNotificationsToFile(emptyList())
        NotificationManagerCompat.from(context).cancelAll()
        repositoryScope.launch {
            // Like delete, this is not queued, so a failed request is only logged.
            try { sendPostRequest("clear_notifications", JSONObject()) }
            catch (e: Exception) { Log.e("RS_NOTIF", "Failed to clear notifications", e) }
        }
    }

}
