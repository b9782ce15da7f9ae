/*
 * Room table row for one user's office access, keyed by the pair of user id and email.
 */
package com.melnovo.rs.localdb

import androidx.room.Entity

@Entity(tableName = "agent_location_access", primaryKeys = ["userId", "userEmail"])
data class AgentLocationAccessEntity(
    val userId: String,
    val userEmail: String,
    val locationId: String?,
    val locationName: String?,
    val assignedCity: String?,
    val hasGlobalAccess: Boolean
)
