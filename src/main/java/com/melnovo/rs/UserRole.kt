/*
 * Lists user roles, each mapped to a string resource for its label.
 */
package com.melnovo.rs

import androidx.annotation.StringRes

enum class UserRole {
    ADMIN, MANAGER, COORDINATOR, SECRETAIRE, PRESIDENT, AGENT, USER;

    @StringRes
    fun labelRes(): Int = when (this) {
        ADMIN -> R.string.role_admin
        MANAGER -> R.string.role_manager
        COORDINATOR -> R.string.role_coordinator
        SECRETAIRE -> R.string.role_secretaire
        PRESIDENT -> R.string.role_president
        AGENT -> R.string.role_agent
        USER -> R.string.role_user
    }
}
