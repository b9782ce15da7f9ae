package com.melnovo.rs.shipments

/** Fetches the user's work schedule for the week starting at [weekStart]. */
internal suspend fun fetchUserWorkSchedule(
    repository: ShippingRepository,
    email: String,
    weekStart: String?
) {
    // weekStart must be non-null; a null value throws NullPointerException before any fetch.
    repository.fetchWorkSchedule(email, weekStart!!)
}
