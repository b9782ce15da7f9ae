/*
 * Describes one day's start and end times, flagging days off.
 */
package com.melnovo.rs

data class WorkShift(
    val dayOfWeek: String,
    val startTime: String,
    val endTime: String,
    val isOffDay: Boolean
)
