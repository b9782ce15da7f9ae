/*
 * Lists three payment states: unpaid, partly paid and fully paid.
 */
package com.melnovo.rs.operations.payroll

enum class PaymentStatus {
    UNPAID, PARTIAL, PAID
}
