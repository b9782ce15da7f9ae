/*
 * Holds a report's bounds as two longs plus first and last day strings.
 */
package com.melnovo.rs.reports

internal data class ReportRange(
    val start: Long,
    val end: Long,
    val firstDay: String,
    val lastDay: String
)
