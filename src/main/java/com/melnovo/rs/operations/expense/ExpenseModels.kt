/*
 * Supplies the built-in expense categories: six DAILY, five MONTHLY and two OTHER.
 */
package com.melnovo.rs.operations.expense

/**
 * Built once when the file's top-level values are first used, so each category's random UUID stays
 * fixed within a process but differs between runs; Expense and MonthlyBill refer to categories by
 * name, which stays the same across runs.
 */
val defaultExpenseCategories: List<ExpenseCategory> = listOf(
    ExpenseCategory(name = "Food", type = ExpenseType.DAILY),
    ExpenseCategory(name = "Water", type = ExpenseType.DAILY),
    ExpenseCategory(name = "Transport", type = ExpenseType.DAILY),
    ExpenseCategory(name = "Fuel", type = ExpenseType.DAILY),
    ExpenseCategory(name = "Office Supplies", type = ExpenseType.DAILY),
    ExpenseCategory(name = "Worker Support", type = ExpenseType.DAILY),
    ExpenseCategory(name = "Office Rent", type = ExpenseType.MONTHLY),
    ExpenseCategory(name = "Storage Rent", type = ExpenseType.MONTHLY),
    ExpenseCategory(name = "Internet", type = ExpenseType.MONTHLY),
    ExpenseCategory(name = "Phone", type = ExpenseType.MONTHLY),
    ExpenseCategory(name = "Electricity", type = ExpenseType.MONTHLY),
    ExpenseCategory(name = "Repairs", type = ExpenseType.OTHER),
    ExpenseCategory(name = "Emergency", type = ExpenseType.OTHER)
)
