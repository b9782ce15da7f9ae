/*
 * Starts user monitoring, initializes AccessControl with the context, then loads the user list
 * while isLoading is raised. Any exception from the fetch shows a short error toast and leaves the
 * list unchanged. The finally block lowers isLoading on both outcomes.
 */
package com.melnovo.rs.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.R
import com.melnovo.rs.UserSession
import com.melnovo.rs.control.AccessControl

class LoadDbUsersAction(
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val dbUsers: MutableState<List<UserSession>>,
) {
    suspend fun run() {
        UserSessionControl.startMonitoringUsers()
        AccessControl.init(context)
        setLoading(isLoading, true)
        try {
            val (users) = fetchAllDbUsers()
            setDbUsers(dbUsers, users)
        } catch (_: Exception) {
            Toast.makeText(context, context.getString(R.string.error_fetching_users), Toast.LENGTH_SHORT).show()
        } finally {
            setLoading(isLoading, false)
        }
    }
}
