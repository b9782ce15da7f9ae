/*
 * Notification for one target user; by default it gets a new random UUID, the current millisecond
 * time and an unread flag.
 */
package com.melnovo.rs

import java.util.UUID

data class AppNotification(
    val id: String = UUID.randomUUID().toString(),
    val targetUserId: String,
    val title: String,
    val message: String,
    val type: NotificationType,
    val relatedId: String = "",
    val isRead: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
