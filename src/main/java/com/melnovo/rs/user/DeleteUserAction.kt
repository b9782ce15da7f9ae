/*
 * Deletes a user account that is found in the cached user list. After deleting it, the code clears
 * its permission overrides and its active session record, reloads the list, and closes the dialog,
 * the sheet and the selection. isDeletingUser is raised at the start and lowered on every return
 * path. When the account is missing from the cache, nothing is deleted remotely and a pull refresh
 * of the list is started instead.
 */
package com.melnovo.rs.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.melnovo.rs.AppPermission
import com.melnovo.rs.R
import com.melnovo.rs.UserSession
import com.melnovo.rs.control.AccessControl
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

class DeleteUserAction(
    private val context: Context,
    private val isDeletingUser: MutableState<Boolean>,
    private val dbUsers: MutableState<List<UserSession>>,
    private val target: UserSession,
    private val showDeleteUserDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isPullRefreshing: MutableState<Boolean>,
    private val pullDistance: MutableFloatState,
    private val showUserSheet: MutableState<Boolean>,
    private val selectedUser: MutableState<UserSession?>,
) {
    suspend fun run() {
        setIsDeletingUser(isDeletingUser, true)
        // The cached list decides: an account no longer in it is not deleted remotely; the list is refreshed instead.
        val dbTarget = getDbUsers(dbUsers).firstOrNull { session ->
            (target.id.isNotBlank() && session.id == target.id) ||
                session.email.equals(target.email.trim(), ignoreCase = true)
        }
        // A cached entry matches by id only when the target id is non-blank, otherwise by email
        // ignoring case; only the target's email is trimmed, not the cached one.
        if (dbTarget == null) {
            setIsDeletingUser(isDeletingUser, false)
            setShowDeleteUserDialog(showDeleteUserDialog, false)
            Toast.makeText(
                context,
                "Ce compte n'existe plus dans la base. Actualisation de la liste…",
                Toast.LENGTH_LONG
            ).show()
            refreshUserList(scope, isPullRefreshing, context, dbUsers, pullDistance)
            return
        }
        // The id and email come from the cached entry, not from the passed target.
        val deleteResult = adminDeleteUser(dbTarget.id, dbTarget.email)
        if (!deleteResult.isSuccess) {
            Toast.makeText(context, deleteResult.message, Toast.LENGTH_LONG).show()
            setIsDeletingUser(isDeletingUser, false)
            return
        }
        // Sets the override for every AppPermission value of this email to null.
        AppPermission.values().forEach { AccessControl.updateUserOverride(dbTarget.email, it, null) }
        // The session document id is the email with each '.' and '@' replaced by '_'.
        FirebaseFirestore.getInstance().collection("active_sessions")
            .document(dbTarget.email.replace(".", "_").replace("@", "_"))
            .delete()
        val (users) = fetchAllDbUsers()
        setDbUsers(dbUsers, users)
        setShowDeleteUserDialog(showDeleteUserDialog, false)
        setShowUserSheet(showUserSheet, false)
        setSelectedUser(selectedUser, null)
        Toast.makeText(context, context.getString(R.string.toast_user_account_deleted), Toast.LENGTH_SHORT).show()
        setIsDeletingUser(isDeletingUser, false)
    }
}
