/*
 * Turns a push intent's type and related-id extras into an in-app navigation route. fromIntent
 * reads the extras, passes them to routeFor, and wraps any known route together with the
 * notification id. routeFor normalizes the type and picks a detail route when an id is present, or
 * a list, dashboard or home route otherwise.
 */
package com.melnovo.rs.notifications

import android.content.Intent
import com.melnovo.rs.Screen
import java.util.Locale

object PushNotificationRouter {
    const val EXTRA_NOTIFICATION_ID = "rs_notification_id"
    const val EXTRA_TYPE = "rs_notification_type"
    const val EXTRA_RELATED_ID = "rs_related_id"

    fun fromIntent(intent: Intent?): PushNavigationRequest? {
        if (intent == null) return null

        val type = intent.getStringExtra(EXTRA_TYPE).orEmpty()
        val relatedId = intent.getStringExtra(EXTRA_RELATED_ID).orEmpty()
        // Unknown or missing types yield null, so no request is built.
        val route = routeFor(type, relatedId) ?: return null

        return PushNavigationRequest(
            route = route,
            notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID).orEmpty()
        )
    }

    fun routeFor(type: String, relatedId: String): String? {
        // Locale.ROOT keeps uppercasing independent of device language, so " transfer_pending "
        // matches TRANSFER_PENDING.
        val normalizedType = type.trim().uppercase(Locale.ROOT)
        val cleanRelatedId = relatedId.trim()

        return when (normalizedType) {
            "TRANSFER_PENDING",
            "TRANSFER_UPDATED",
            "TRANSFER_COMPLETED",
            "TRANSFER_CANCELED" -> {
                // A blank id falls back to the transfer list instead of a detail screen.
                if (cleanRelatedId.isBlank()) Screen.TransferNav.route
                else Screen.TransferDetail.createRoute(cleanRelatedId)
            }

            "SHIPMENT_UPDATED",
            "DELIVERY_CONFIRMED" -> {
                if (cleanRelatedId.isBlank()) Screen.Customers.route
                else Screen.ShipmentDetail.createRoute(cleanRelatedId)
            }

            "TASK_ASSIGNED",
            "TASK_APPROVED",
            "TASK_REJECTED",
            "TASK_COMPLETED" -> Screen.TaskDashboard.route

            "USER_REGISTERED" -> Screen.CentralUserManagement.route
            "VESSEL_DELETED" -> Screen.Home.route

            else -> null
        }
    }
}
