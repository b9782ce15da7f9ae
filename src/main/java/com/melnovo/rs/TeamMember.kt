/*
 * Team member profile; every field has a default, and roleType falls back to STAFF.
 */
package com.melnovo.rs

data class TeamMember(
    val id: String = "",
    val name: String = "",
    val title: String = "",
    val country: String = "",
    val imageUrl: String = "",
    val roleType: TeamRole = TeamRole.STAFF
)
