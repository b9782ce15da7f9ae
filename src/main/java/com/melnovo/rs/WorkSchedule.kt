/*
 * Holds one user's shifts for the week beginning at weekStartDate.
 */
package com.melnovo.rs

data class WorkSchedule(
    val userId: String,
    val weekStartDate: String,
    val shifts: List<WorkShift>
)
