/*
 * Holds one employee's monthly pay, with its amounts and payment status.
 */
package com.melnovo.rs.operations.payroll

import java.util.Date

/**
 * Every field has a default, so a record can be built with no arguments, and netPay is stored as
 * given rather than computed here.
 */
data class PayrollRecord(
    val id: String = "",
    val employeeId: String = "",
    val monthYear: String = "",
    val baseSalary: Double = 0.0,
    val bonus: Double = 0.0,
    val deduction: Double = 0.0,
    val netPay: Double = 0.0,
    val status: PaymentStatus = PaymentStatus.UNPAID,
    val paymentDate: Date? = null,
    val paidByManager: String = "",
    val notes: String = "",
    val signatureUrl: String? = null
)
