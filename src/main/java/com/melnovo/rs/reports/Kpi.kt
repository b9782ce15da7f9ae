/*
 * Pairs a label and text value with integer accent and fill settings.
 */
package com.melnovo.rs.reports

private data class Kpi(
        val label: String,
        val value: String,
        val accent: Int,
        val fill: Int
)
