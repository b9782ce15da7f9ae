/*
 * Records one expense, tied to its category by name rather than id; a bare construction gets a
 * random UUID and the current date.
 */
package com.melnovo.rs.operations.expense

import java.util.Date
import java.util.UUID

data class Expense(
    val id: String = UUID.randomUUID().toString(),
    val employeeId: String = "",
    val categoryName: String = "",
    val amount: Double = 0.0,
    val paymentMethod: ExpensePaymentMethod = ExpensePaymentMethod.CASH,
    val note: String = "",
    val date: Date = Date(),
    val receiptPhotoUrl: String? = null
)
