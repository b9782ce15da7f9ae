/*
 * Rejects the selected user by resending their profile with status REJECTED. If that succeeds, it
 * updates UserSessionControl, refetches all users and closes the sheet before showing a short
 * toast. If it fails, a long toast shows the result message and no state changes.
 */
package com.melnovo.rs.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.R
import com.melnovo.rs.UserSession

internal suspend fun rejectUser(
    context: Context,
    selectedUserState: MutableState<UserSession?>,
    dbUsersState: MutableState<List<UserSession>>,
    showUserSheetState: MutableState<Boolean>
) {
    // This throws when no user is selected, so callers must set the selection first.
    val user = selectedUser(selectedUserState)!!
    val result = adminUpdateUser(
        targetEmail = user.email,
        firstName = user.firstName,
        middleName = user.middleName,
        lastName = user.lastName,
        role = user.role,
        totpSecretBase32 = "",
        salary = user.salary,
        registrationStatus = "REJECTED"
    )
    if (result.isSuccess) {
        // The local status changes only after the server call reports success.
        UserSessionControl.updateUserProfile(
            targetEmail = user.email,
            firstName = user.firstName,
            middleName = user.middleName,
            lastName = user.lastName,
            role = user.role,
            registrationStatus = "REJECTED"
        )
        // The list is rebuilt from a fresh fetch rather than edited in place.
        val (allUsers) = fetchAllDbUsers()
        setDbUsers(dbUsersState, allUsers)
        setShowUserSheet(showUserSheetState, show = false)
        Toast.makeText(
            context,
            context.getString(R.string.toast_registration_rejected),
            Toast.LENGTH_SHORT
        ).show()
    } else {
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
    }
}
