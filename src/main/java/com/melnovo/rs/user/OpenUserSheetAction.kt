/*
 * Acts as a () -> Unit click handler that first selects the given user and then flags the user
 * sheet as shown.
 */
package com.melnovo.rs.user

import androidx.compose.runtime.MutableState
import com.melnovo.rs.UserSession

class OpenUserSheetAction(
    private val user: UserSession,
    private val selectedUser: MutableState<UserSession?>,
    private val showUserSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setSelectedUser(selectedUser, user)
        setShowUserSheet(showUserSheet, true)
    }
}
