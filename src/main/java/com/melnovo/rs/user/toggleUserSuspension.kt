/*
 * Flips a user's suspension flag through adminSetSuspended. On success it mirrors the new flag
 * locally, reloads all users, hides the sheet and toasts the outcome.
 */
package com.melnovo.rs.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.UserSession

internal suspend fun toggleUserSuspension(
    user: UserSession,
    context: Context,
    dbUsersState: MutableState<List<UserSession>>,
    showUserSheetState: MutableState<Boolean>
) {
    // The new flag is the inverse of the current one, so a suspended user (true) becomes false and
    // is reactivated.
    val newSuspended = !user.isSuspended
    val result = adminSetSuspended(user, newSuspended)
    if (result.isSuccess) {
        // Picks the local call from the new value, not the old one.
        if (newSuspended) {
            UserSessionControl.suspendUser(user.email)
        } else {
            UserSessionControl.unsuspendUser(user.email)
        }
        val (allUsers) = fetchAllDbUsers()
        setDbUsers(dbUsersState, allUsers)
        setShowUserSheet(showUserSheetState, show = false)
        Toast.makeText(
            context,
            if (newSuspended) "User suspended" else "User reactivated",
            Toast.LENGTH_SHORT
        ).show()
    } else {
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
    }
}
