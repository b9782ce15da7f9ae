/*
 * The four role categories a TeamMember can carry; TeamMember defaults to STAFF.
 */
package com.melnovo.rs

enum class TeamRole {
    COFOUNDER, MANAGER, SECRETARY, STAFF
}
