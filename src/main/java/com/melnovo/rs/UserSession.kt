/*
 * Holds a user's session record and derives display strings from it; the two 'is' booleans keep
 * their Firestore field names through PropertyName on getter and setter. Split name parts win over
 * the single name, and live status wins over the lastActive timestamp, then the stored string.
 */
package com.melnovo.rs

import com.google.firebase.firestore.PropertyName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class UserSession(
    val id: String = "",
    val email: String = "",
    val name: String = "",
    val firstName: String = "",
    val middleName: String = "",
    val lastName: String = "",
    val role: String = "USER",
    val profilePictureUrl: String = "",
    val status: String = "APPROVED",
    val lastActive: Long = 0,
    val lastLoginStr: String = "",
    val salary: Double = 0.0,
    @get:PropertyName("isOnline") @set:PropertyName("isOnline") var isOnline: Boolean = false,
    @get:PropertyName("isSuspended") @set:PropertyName("isSuspended") var isSuspended: Boolean = false,
    val adminAction: String = "NONE",
    val deviceModel: String = ""
) {
    val displayName: String get() {
        return if (firstName.isNotBlank() || lastName.isNotBlank()) {
            // Blank parts are dropped, so no double spaces appear.
            listOf(firstName, middleName, lastName).filter { it.isNotBlank() }.joinToString(" ")
        } else {
            name.ifBlank { "Unknown User" }
        }
    }

    val lastLoginFormatted: String get() {
        return when {
            isOnline -> "Now"
            lastActive > 0 -> {
                val diff = System.currentTimeMillis() - lastActive
                // Integer division floors: 90 seconds of difference gives 1 minute, so 'Just now'
                // covers under 60 seconds.
                val minutes = diff / (1000 * 60)
                when {
                    minutes < 1 -> "Just now"
                    minutes < 60 -> "$minutes mins ago"
                    // Whole hours: 150 minutes gives '2 hours ago'; from 1440 minutes on, the
                    // absolute date is shown.
                    minutes / 60 < 24 -> "${minutes / 60} hours ago"
                    else -> SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(Date(lastActive))
                }
            }
            lastLoginStr.isNotBlank() -> lastLoginStr
            else -> "Never"
        }
    }
}
