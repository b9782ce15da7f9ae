package com.melnovo.rs.reports

/**
 * Destructuring follows this declaration order, so reordering fields changes component meanings.
 */
internal data class ReportRange(
    val first: Long,
    val second: Long,
    val third: String,
    val fourth: String
)
