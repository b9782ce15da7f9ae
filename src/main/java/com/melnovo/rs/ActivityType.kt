/*
 * Names five shipment, transfer and customer events an activity can carry.
 */
package com.melnovo.rs

enum class ActivityType { SHIPMENT_CREATED, SHIPMENT_DELIVERED, TRANSFER_PENDING, TRANSFER_COMPLETED, CUSTOMER_ADDED }
