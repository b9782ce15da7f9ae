package com.melnovo.rs.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.melnovo.rs.R
import com.melnovo.rs.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// The user-management screen's state, read and written through these helpers.
internal fun getDbUsers(state: MutableState<List<UserSession>>): List<UserSession> = state.value
internal fun setDbUsers(state: MutableState<List<UserSession>>, users: List<UserSession>) { state.value = users }
internal fun selectedUser(state: MutableState<UserSession?>): UserSession? = state.value
internal fun setSelectedUser(state: MutableState<UserSession?>, user: UserSession?) { state.value = user }
internal fun setShowUserSheet(state: MutableState<Boolean>, show: Boolean) { state.value = show }
internal fun setShowCreateUserDialog(state: MutableState<Boolean>, show: Boolean) { state.value = show }
internal fun setShowDeleteUserDialog(state: MutableState<Boolean>, show: Boolean) { state.value = show }
internal fun setIsCreatingUser(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
internal fun setIsDeletingUser(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
internal fun setLoading(state: MutableState<Boolean>, loading: Boolean) { state.value = loading }
internal fun getCurrentPage(state: MutableState<Int>): Int = state.value
internal fun setCurrentPage(state: MutableState<Int>, page: Int) { state.value = page }

/** Reloads the list; a failed fetch keeps the old list and shows a toast. The pull indicator is reset either way. */
internal fun refreshUserList(
    scope: CoroutineScope,
    isPullRefreshing: MutableState<Boolean>,
    context: Context,
    dbUsers: MutableState<List<UserSession>>,
    pullDistance: MutableFloatState
) {
    scope.launch(Dispatchers.Main) {
        isPullRefreshing.value = true
        try {
            val (users) = fetchAllDbUsers()
            setDbUsers(dbUsers, users)
        } catch (_: Exception) {
            Toast.makeText(context, context.getString(R.string.error_fetching_users), Toast.LENGTH_SHORT).show()
        } finally {
            isPullRefreshing.value = false
            pullDistance.floatValue = 0f
        }
    }
}
