/*
 * Holds a bill with an amount and a dueDay that defaults to 1; it names its category rather than
 * storing its id.
 */
package com.melnovo.rs.operations.expense

import java.util.UUID

data class MonthlyBill(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val amount: Double = 0.0,
    val dueDay: Int = 1,
    val categoryName: String = ""
)
