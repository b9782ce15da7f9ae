package com.melnovo.rs.operations.payroll

/**
 * There are no defaults: every field must be passed, and only signatureUrl may be null.
 */
data class PayrollPayment(
    val id: String,
    val employeeId: String,
    val amount: Double,
    val date: String,
    val isAdvance: Boolean,
    val recordedBy: String,
    val signatureUrl: String?,
    val monthYear: String
)
