/*
 * Records one point-of-sale sale with its items, payment method, total and sync flag.
 */
package com.melnovo.rs.operations.pos

import java.util.Date
import java.util.UUID

/**
 * Each instance built without an explicit id gets a new random UUID string.
 */
data class PosSaleTransaction(
    val id: String = UUID.randomUUID().toString(),
    val shipmentId: String = "",
    val employeeId: String = "",
    val paymentMethod: PosPaymentMethod = PosPaymentMethod.CASH,
    val totalAmount: Double = 0.0,
    val date: Date = Date(),
    val isSynced: Boolean = false,
    val items: List<PosSaleItem> = emptyList()
)
