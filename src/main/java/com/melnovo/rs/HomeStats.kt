/*
 * Holds four totals, two counts and two money amounts, for a home summary.
 */
package com.melnovo.rs

data class HomeStats(
    val deliveries: Int,
    val employees: Int,
    val moneySent: Double,
    val moneyReceived: Double
)
