/*
 * Approves the selected user by sending their profile with status APPROVED through
 * adminUpdateUser. On success it copies the change into UserSessionControl, reloads the user list
 * and hides the sheet. On failure it only shows the result message and leaves all state unchanged.
 */
package com.melnovo.rs.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.R
import com.melnovo.rs.UserSession

internal suspend fun approveUser(
    context: Context,
    selectedUserState: MutableState<UserSession?>,
    dbUsersState: MutableState<List<UserSession>>,
    showUserSheetState: MutableState<Boolean>
) {
    // A selected user is required, because the non-null assertion throws when there is none.
    val user = selectedUser(selectedUserState)!!
    val result = adminUpdateUser(
        targetEmail = user.email,
        firstName = user.firstName,
        middleName = user.middleName,
        lastName = user.lastName,
        role = user.role,
        totpSecretBase32 = "",
        salary = user.salary,
        registrationStatus = "APPROVED"
    )
    if (result.isSuccess) {
        // This runs only after the remote update succeeded, so the local copy changes only when
        // that call was accepted.
        UserSessionControl.updateUserProfile(
            targetEmail = user.email,
            firstName = user.firstName,
            middleName = user.middleName,
            lastName = user.lastName,
            role = user.role,
            registrationStatus = "APPROVED"
        )
        // Only the first component of the fetch result is kept, and it replaces the whole list.
        val (allUsers) = fetchAllDbUsers()
        setDbUsers(dbUsersState, allUsers)
        setShowUserSheet(showUserSheetState, show = false)
        Toast.makeText(
            context,
            context.getString(R.string.toast_account_approved),
            Toast.LENGTH_SHORT
        ).show()
    } else {
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
    }
}
