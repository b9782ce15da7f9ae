/*
 * Creates a user account through adminCreateUser, then reloads the whole user list and closes the
 * create dialog. isCreatingUser stays raised for the whole call and is lowered on both the failure
 * and success paths. On failure the result's message is shown as a long toast and the dialog stays
 * open.
 */
package com.melnovo.rs.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.R
import com.melnovo.rs.UserSession

class CreateUserAction(
    private val input: AdminNewUserInput,
    private val context: Context,
    private val isCreatingUser: MutableState<Boolean>,
    private val dbUsers: MutableState<List<UserSession>>,
    private val showCreateUserDialog: MutableState<Boolean>,
) {
    suspend fun run() {
        setIsCreatingUser(isCreatingUser, true)
        val result = adminCreateUser(input)
        if (!result.isSuccess) {
            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            setIsCreatingUser(isCreatingUser, false)
            return
        }
        // Only the first component of the fetch result, the user list, is kept.
        val (users) = fetchAllDbUsers()
        setDbUsers(dbUsers, users)
        setShowCreateUserDialog(showCreateUserDialog, false)
        Toast.makeText(context, context.getString(R.string.toast_user_account_created), Toast.LENGTH_SHORT).show()
        setIsCreatingUser(isCreatingUser, false)
    }
}
