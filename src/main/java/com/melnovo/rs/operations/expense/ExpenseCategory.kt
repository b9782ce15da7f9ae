/*
 * Names an expense category and its ExpenseType; the id defaults to a random UUID.
 */
package com.melnovo.rs.operations.expense

import java.util.UUID

data class ExpenseCategory(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: ExpenseType
)
