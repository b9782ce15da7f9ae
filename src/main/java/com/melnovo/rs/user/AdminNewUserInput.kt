package com.melnovo.rs.user

/**
 * Input for a new user entered by an admin.
 */
data class AdminNewUserInput(
    val firstName: String,
    val middleName: String,
    val lastName: String,
    val email: String,
    val password: String,
    val role: String,
    val salary: Double,
    val status: String,
    val badgeNumber: String,
)
