/*
 * Lists how an expense was paid, each option carrying a display label.
 */
package com.melnovo.rs.operations.expense

enum class ExpensePaymentMethod(val label: String) {
    CASH("Cash"),
    MOBILE_MONEY("Mobile Money"),
    COMPANY_CASH_BOX("Company Cash Box")
}
