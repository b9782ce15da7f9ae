package com.melnovo.rs.operations.payroll

/**
 * Only date and note have defaults, and only signatureUrl may be null.
 */
data class PayrollPayment(
    val id: String,
    val employeeId: String,
    val amount: Double,
    val date: String = "",
    val isAdvance: Boolean,
    val recordedBy: String,
    val signatureUrl: String?,
    val monthYear: String,
    val note: String = ""
)
