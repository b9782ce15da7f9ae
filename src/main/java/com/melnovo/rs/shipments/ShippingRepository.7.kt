package com.melnovo.rs.shipments

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import com.melnovo.rs.AppNotification
import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.NotificationType
import com.melnovo.rs.TaskStatus
import com.melnovo.rs.UserAccount
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.PgcDatabase
import com.melnovo.rs.localdb.SyncWorker
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class ShippingRepository(private val context: Context) {

    private val dao: PgcDao = PgcDatabase.getDatabase(context).pgcDao()

    private val _employees = MutableStateFlow<List<UserAccount>>(emptyList())

    private val _tasks = MutableStateFlow<List<EmployeeTask>>(emptyList())

    suspend fun updateUserLanguage(langCode: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("preferred_language", langCode)
            }
            // The action is stored and the worker enqueued before the direct request, so the
            // change stays queued if that request fails. Any exception, including one thrown after
            // the insert, makes this return false.
            val pendingAction = buildPendingSyncAction("update_user_language", payload.toString())
            dao.insertSyncAction(pendingAction)
            SyncWorker.enqueue(context)

            sendPostRequest("update_user_language", payload)
            true
        } catch (e: Exception) {
            false
        }
    }

    // --- TASK SYNC ACTIONS ---

    suspend fun createTask(task: EmployeeTask): Boolean {
        // The in-memory list and file cache change before any sync. There is no catch here, so an
        // exception propagates to the caller.
        _tasks.update { currentList -> currentList + task }
        saveCachedTasksToFile(_tasks.value)
        val payload = JSONObject().apply {
            put("id", task.id)
            put("assigned_to_id", task.assignedToId)
            put("assigned_by_id", task.assignedById)
            put("assigned_by_name", task.assignedByName)
            put("title", task.title)
            put("description", task.description)
            put("due_date", task.dueDate)
            put("priority", task.priority)
            put("status", task.status.name)
        }

        return withContext(Dispatchers.IO) {
            val pendingAction = buildPendingSyncAction("save_task", payload.toString())
            dao.insertSyncAction(pendingAction)
            SyncWorker.enqueue(context)

            sendPostRequest("save_task", payload)
            // Matches by id or email. With no match, assignedToId itself is used as the recipient
            // address.
            val targetUser = _employees.value.find { it.id == task.assignedToId || it.email == task.assignedToId }
            val recipientEmail = targetUser?.email ?: task.assignedToId
            sendNotification(AppNotification(UUID.randomUUID().toString(), recipientEmail, "New Task Assigned", "${task.assignedByName} assigned you: ${task.title}", NotificationType.TASK_ASSIGNED, task.id))
            true
        }
    }

    private fun getFileNameFromUri(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index != -1) result = cursor.getString(index)
                }
            }
        }
        // Falls back to the last path segment, e.g. "/a/b/report.pdf" gives "report.pdf". With no
        // path at all, a timestamped name is used.
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) result = result!!.substring(cut + 1)
        }
        return result ?: "attachment_${System.currentTimeMillis()}"
    }

    suspend fun updateTaskStatus(taskId: String, status: TaskStatus, notes: String? = null, reviewerComment: String? = null, attachments: List<Uri> = emptyList()): Boolean {
        // Read before the update below. If the id is not in the cached list this is null, and no
        // notification is sent further down.
        val task = _tasks.value.find { it.id == taskId }
        _tasks.update { currentList ->
            currentList.map { t ->
                if (t.id == taskId) t.copy(status = status, completionNotes = notes ?: t.completionNotes) else t
            }
        }
        saveCachedTasksToFile(_tasks.value)

        val payload = JSONObject().apply {
            put("id", taskId)
            put("status", status.name)
            if (notes != null) put("completion_notes", notes)
            if (reviewerComment != null) put("reviewer_comment", reviewerComment)
            if (attachments.isNotEmpty()) {
                val arr = JSONArray()
                // Each file is read whole into memory and Base64-encoded without line breaks. A
                // file that fails is logged and skipped, so the others are still sent. If every
                // file fails, an empty array is still sent.
                attachments.forEach { uri ->
                    try {
                        val fileName = getFileNameFromUri(uri)
                        val inputStream = context.contentResolver.openInputStream(uri)
                        val bytes = inputStream?.readBytes()
                        inputStream?.close()
                        if (bytes != null) {
                            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                            val obj = JSONObject(); obj.put("name", fileName); obj.put("data", b64)
                            arr.put(obj)
                        }
                    } catch (e: Exception) { Log.e("PGC_TASK", "Failed to encode attachment", e) }
                }
                put("new_attachments", arr)
            }
        }

        return withContext(Dispatchers.IO) {
            val pendingAction = buildPendingSyncAction("update_task_status", payload.toString())
            dao.insertSyncAction(pendingAction)
            SyncWorker.enqueue(context)

            sendPostRequest("update_task_status", payload)

            // A completed task notifies whoever assigned it. Approval or rejection notifies the
            // assignee. Other statuses send nothing.
            if (task != null) {
                if (status == TaskStatus.COMPLETED) {
                    val targetUser = _employees.value.find { it.id == task.assignedById || it.email == task.assignedById }
                    val recipientEmail = targetUser?.email ?: task.assignedById
                    sendNotification(AppNotification(UUID.randomUUID().toString(), recipientEmail, "Task Completed", "Task '${task.title}' marked done. Please review.", NotificationType.TASK_COMPLETED, taskId))
                } else if (status == TaskStatus.APPROVED || status == TaskStatus.REJECTED) {
                    val targetUser = _employees.value.find { it.id == task.assignedToId || it.email == task.assignedToId }
                    val recipientEmail = targetUser?.email ?: task.assignedToId
                    val msg = if (status == TaskStatus.APPROVED) "Great job!" else "Please check notes: $reviewerComment"
                    sendNotification(AppNotification(UUID.randomUUID().toString(), recipientEmail, "Task ${status.name}", "${task.title}: $msg", if (status == TaskStatus.APPROVED) NotificationType.TASK_APPROVED else NotificationType.TASK_REJECTED, taskId))
                }
            }
            true
        }
    }

}
