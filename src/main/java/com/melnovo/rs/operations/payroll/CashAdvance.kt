/*
 * Records one cash advance to an employee, with defaults on every field.
 */
package com.melnovo.rs.operations.payroll

import java.util.Date

data class CashAdvance(
    val id: String = "",
    val employeeId: String = "",
    val amount: Double = 0.0,
    val date: Date = Date(),
    val isDeductedFromPayroll: Boolean = false, 
    val note: String = ""
)
