/*
 * Holds employee pay details; defaults mark a record active, paid in Cash.
 */
package com.melnovo.rs.operations.payroll

import java.util.Date

data class Employee(
    val id: String = "",
    val name: String = "",
    val position: String = "",
    val monthlySalary: Double = 0.0,
    val paymentType: String = "Cash",
    val hireDate: Date = Date(), 
    val isActive: Boolean = true
)
