/*
 * Classifies expense categories by how often they occur: daily, monthly or other.
 */
package com.melnovo.rs.operations.expense

enum class ExpenseType {
    DAILY,
    MONTHLY,
    OTHER
}
