package com.melnovo.rs.agency

/**
 * When hasGlobalAccess is true, LocationFilterHelper ignores assignedCity entirely.
 */
data class AgentLocationAccess(
    val userEmail: String? = null, // User's email
    val locationId: String? = null,
    val userId: String = "", // User's userId
    val locationName: String? = null,
    val assignedCity: String? = null, // City for filtering
    val hasGlobalAccess: Boolean = false

)
