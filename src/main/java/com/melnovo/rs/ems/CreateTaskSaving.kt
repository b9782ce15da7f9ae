/*
 * Creates a task through the repository and shows a toast for the result. On success it refreshes
 * the current user's tasks for their role and leaves the screen; after either branch it clears the
 * caller's saving flag.
 */
package com.melnovo.rs.ems

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.R
import com.melnovo.rs.UserProfile
import com.melnovo.rs.shipments.ShippingRepository

suspend fun saveTask(
    repository: ShippingRepository,
    task: EmployeeTask,
    context: Context,
    currentUserId: String,
    navController: NavController,
    userProfile: State<UserProfile>,
    isSaving: MutableState<Boolean>
) {
    val success = repository.createTask(task)
    if (success) {
        Toast.makeText(context, context.getString(R.string.task_assigned_successfully), Toast.LENGTH_SHORT).show()
        // Refresh the current user's task list
        repository.fetchTasksForUser(currentUserId, userProfile.value.role)
        navController.popBackStack()
    } else {
        Toast.makeText(context, context.getString(R.string.error_saving_task), Toast.LENGTH_SHORT).show()
    }
    // Reset after both the success and the failure branch, so the saving indicator clears either
    // way.
    isSaving.value = false
}
