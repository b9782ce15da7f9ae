/*
 * Pairs a navigation route with the push notification id, which is empty when absent.
 */
package com.melnovo.rs.notifications

data class PushNavigationRequest(
    val route: String,
    val notificationId: String = ""
)
