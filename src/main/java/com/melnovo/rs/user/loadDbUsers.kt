/*
 * Reloads every user into the list state and closes the user sheet, with no message shown.
 */
package com.melnovo.rs.user

import androidx.compose.runtime.MutableState
import com.melnovo.rs.UserSession

internal suspend fun loadDbUsers(
    dbUsersState: MutableState<List<UserSession>>,
    showUserSheetState: MutableState<Boolean>
) {
    // Only the first component of the fetch result is kept.
    val (allUsers) = fetchAllDbUsers()
    setDbUsers(dbUsersState, allUsers)
    setShowUserSheet(showUserSheetState, show = false)
}
