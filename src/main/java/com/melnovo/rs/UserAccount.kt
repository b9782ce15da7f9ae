/*
 * User account record; status is free text defaulting to APPROVED, both flags default false, and
 * salary defaults to zero.
 */
package com.melnovo.rs

data class UserAccount(
    val id: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val role: UserRole,
    val badgeNumber: String = "",
    val profilePictureUrl: String = "",
    val isOnline: Boolean = false,
    val isSuspended: Boolean = false,
    val status: String = "APPROVED",
    val salary: Double = 0.0
) {
    /**
     * Built again on each read, so an empty lastName leaves a trailing space.
     */
    val fullName: String get() = "$firstName $lastName"
}
