package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.NotificationType
import com.melnovo.rs.TaskStatus
import com.melnovo.rs.UserAccount
import com.melnovo.rs.UserRole
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.PgcDatabase
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.user.UserSessionControl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ShippingRepository private constructor(private val context: Context) {

    private val dao: PgcDao = PgcDatabase.getDatabase(context).pgcDao()

    private val _tasks = MutableStateFlow<List<EmployeeTask>>(emptyList())
    private val _employees = MutableStateFlow<List<UserAccount>>(emptyList())

    suspend fun fetchTasksForUser(userId: String, role: UserRole) {
        val targetUser = _employees.value.find { it.id == userId || it.email == userId }
        val targetId = targetUser?.id ?: userId

        val json = JSONObject().apply {
            put("user_id", targetId)
            put("is_manager", role == UserRole.ADMIN || role == UserRole.MANAGER)
        }
        sendPostRequest("get_tasks", json)?.let { res ->
            try {
                val root = JSONObject(res)
                if (root.optString("status") == "success") {
                    val array = root.optJSONArray("tasks")
                    val l = mutableListOf<EmployeeTask>()
                    if (array != null) {
                        for (i in 0 until array.length()) {
                            val o = array.getJSONObject(i)
                            val statusStr = o.optString("status", TaskStatus.PENDING.name)
                            l.add(EmployeeTask(
                                id = o.optString("id"),
                                assignedToId = o.optString("assigned_to_id"),
                                assignedById = o.optString("assigned_by_id"),
                                assignedByName = o.optString("assigned_by_name"),
                                title = o.optString("title"),
                                description = o.optString("description"),
                                dueDate = o.optString("due_date"),
                                priority = o.optString("priority", "Normal"),
                                status = try { TaskStatus.valueOf(statusStr) } catch(e: Exception) { TaskStatus.PENDING },
                                completionNotes = o.optString("completion_notes"),
                                attachments = o.optString("attachments", ""),
                                createdAt = o.optString("created_at")
                            ))
                        }
                    }
                    _tasks.value = l
                    saveCachedTasksToFile(l)
                }
            } catch (e: Exception) { Log.e("PGC_DEBUG", "Error parsing tasks", e) }
        }
    }

    suspend fun updateUserRole(userId: String, newRole: UserRole): Boolean {
        // Optimistic UI update
        _employees.update { current ->
            current.map { user -> if (user.id == userId) user.copy(role = newRole) else user }
        }

        val json = JSONObject().apply {
            put("user_id", userId)
            put("new_role", newRole.name)
        }

        return withContext(Dispatchers.IO) {
            // Create pending action for offline capability
            dao.insertSyncAction(buildPendingSyncAction("update_user_role", json.toString()))
            SyncWorker.enqueue(context)

            // Try direct sync for immediate effect
            sendPostRequest("update_user_role", json)

            // Update the stored user profile with the new role
            val user = _employees.value.find { it.id == userId }
            if (user != null) {
                UserSessionControl.updateUserProfile(
                    user.email,
                    user.firstName,
                    "",
                    user.lastName,
                    newRole.name,
                    user.status
                )
            }

            notifyRole(UserRole.ADMIN, "Role Updated", "User ${user?.firstName ?: userId} role changed to ${newRole.name}", NotificationType.ROLE_CHANGED, userId)
            true
        }
    }

    suspend fun toggleUserSuspension(userId: String, suspend: Boolean): Boolean {
        // Optimistic UI update
        _employees.update { current ->
            current.map { user -> if (user.id == userId) user.copy(isSuspended = suspend) else user }
        }

        val json = JSONObject().apply {
            put("user_id", userId)
            put("is_suspended", if (suspend) 1 else 0)
        }

        return withContext(Dispatchers.IO) {
            val localAction = buildPendingSyncAction("update_user_status", json.toString())
            dao.insertSyncAction(localAction)
            SyncWorker.enqueue(context)

            sendPostRequest("update_user_status", json)

            // Update the session's suspension state
            val user = _employees.value.find { it.id == userId }
            if (user != null) {
                if (suspend) UserSessionControl.suspendUser(user.email)
                else UserSessionControl.unsuspendUser(user.email)
            }

            notifyRole(UserRole.ADMIN, "User Suspension Status", "User ${user?.firstName ?: userId} was ${if (suspend) "suspended" else "unsuspended"}.", NotificationType.SYSTEM_ALERT, userId)
            true
        }
    }

}
