/*
 * Lists the notification categories for tasks, users, roles, vessels, shipments, deliveries,
 * transfers and payments.
 */
package com.melnovo.rs

// Notification Types
enum class NotificationType {
    TASK_ASSIGNED, TASK_COMPLETED, TASK_APPROVED, TASK_REJECTED,
    SYSTEM_ALERT, USER_REGISTERED, ROLE_CHANGED,
    VESSEL_DELETED,
    SHIPMENT_UPDATED, DELIVERY_CONFIRMED,
    TRANSFER_PENDING, TRANSFER_COMPLETED,
    TRANSFER_UPDATED, TRANSFER_CANCELED, PAYMENT_DELETED
}
