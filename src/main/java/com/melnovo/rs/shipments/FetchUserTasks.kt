package com.melnovo.rs.shipments

import com.melnovo.rs.UserRole

/** Fetches the tasks for the given user and role. */
internal suspend fun fetchUserTasks(repository: ShippingRepository, email: String, role: UserRole) {
    // Suspends until the repository call returns; its exceptions propagate to the caller.
    repository.fetchTasksForUser(email, role)
}
