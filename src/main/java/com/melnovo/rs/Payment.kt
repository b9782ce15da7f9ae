/*
 * Holds one payment on a shipment, with a random UUID transaction id by default.
 */
package com.melnovo.rs

import java.util.UUID

data class Payment(
    val transactionId: String = UUID.randomUUID().toString(),
    val shipmentId: String = "",
    val amount: Double,
    val date: String,
    val recordedBy: String = "System"
)
