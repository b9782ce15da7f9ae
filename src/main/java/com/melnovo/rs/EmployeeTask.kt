package com.melnovo.rs

import java.util.UUID

// --- Employee Tasks System ---
data class EmployeeTask(
    val id: String = UUID.randomUUID().toString(),
    val assignedToId: String,
    val assignedById: String,
    val assignedByName: String,
    val title: String,
    val description: String,
    val dueDate: String,
    val priority: String = "Normal",
    val status: TaskStatus = TaskStatus.PENDING,
    val requirements: List<TaskRequirement> = emptyList(),
    val completionNotes: String = "",
    val comments: List<TaskComment> = emptyList(),
    val createdAt: String = "",
    val attachments: String = ""
)
