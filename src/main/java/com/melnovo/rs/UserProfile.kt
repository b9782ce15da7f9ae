package com.melnovo.rs

data class UserProfile(
    val dbId: String = "",
    val badgeNumber: String = "",
    val firstName: String = "",
    val middleName: String = "",
    val lastName: String = "",
    val function: String = "", // Role name string (e.g., "ADMIN")
    val employedSince: String = "",
    val accessValidity: String = "",
    val profilePictureUrl: String = "",
    val email: String = "",
    val status: String = "APPROVED",
    val sessionToken: String = ""
) {
    /**
     * An empty middleName leaves a double space that replace collapses, and trim strips the edge
     * space when firstName or lastName is empty.
     */
    val fullName: String get() = "$firstName $middleName $lastName".replace("  ", " ").trim()

    // Role derived from the trimmed, upper-cased 'function' string
    val role: UserRole get() = try {
        // Any unmatched value, including blank, resolves to USER.
        UserRole.valueOf(function.trim().uppercase())
    } catch (_: Exception) {
        UserRole.USER // Fallback if the string doesn't match an enum
    }

    // Pending and rejected accounts keep their profile for display but hold no session.
    val isRestricted: Boolean get() = status.uppercase() == "PENDING" || status.uppercase() == "REJECTED"
}
