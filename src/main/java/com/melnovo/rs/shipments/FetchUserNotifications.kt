package com.melnovo.rs.shipments

/** Fetches the notifications for the given user. */
internal suspend fun fetchUserNotifications(repository: ShippingRepository, email: String) {
    // Nothing is caught here, so repository failures reach the caller unchanged.
    repository.fetchNotifications(email)
}
