/*
 * Writes the task list to cached_tasks.json in the app's files directory as a JSON array,
 * replacing any earlier copy, with one object per task in list order. Any exception is caught and
 * the function returns normally.
 */
package com.melnovo.rs.shipments

suspend fun saveCachedTasksToFile(tasks: List<com.melnovo.rs.EmployeeTask>, repository: ShippingRepository) {
    try {
        val jsonArray = org.json.JSONArray()
        for (task in tasks) {
            val obj = org.json.JSONObject()
            obj.put("id", task.id)
            obj.put("assigned_to_id", task.assignedToId)
            obj.put("assigned_by_id", task.assignedById)
            obj.put("assigned_by_name", task.assignedByName)
            obj.put("title", task.title)
            obj.put("description", task.description)
            obj.put("due_date", task.dueDate)
            obj.put("priority", task.priority)
            // Status is stored by its enum constant name, so reading it back relies on the names
            // staying the same.
            obj.put("status", task.status.name)
            // A null completion note is stored as an empty string, so the key is always present.
            obj.put("completion_notes", task.completionNotes ?: "")
            obj.put("attachments", task.attachments)
            obj.put("created_at", task.createdAt)
            jsonArray.put(obj)
        }
        val file = java.io.File(repository.context.filesDir, "cached_tasks.json")
        file.writeText(jsonArray.toString())
    } catch (e: Exception) {
        // Silently fail
    }
}
