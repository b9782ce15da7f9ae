/*
 * Fetches the current employee's schedule for the week at the given offset, publishes one shift
 * per default weekday to the dialog state, then clears the loading flag.
 */
package com.melnovo.rs.user

import androidx.compose.runtime.MutableState
import com.melnovo.rs.WorkShift
import com.melnovo.rs.shipments.ShippingRepository

internal suspend fun loadHistoryShifts(
    offset: Int,
    repository: ShippingRepository,
    currentEmployeeId: MutableState<String>,
    historyDialogShifts: MutableState<List<WorkShift>>,
    isHistoryLoading: MutableState<Boolean>
) {
    val targetDate = getMondayOfWeek(offset)
    val schedule = repository.fetchWorkSchedule(currentEmployeeId.value, targetDate)
    // A null or empty schedule falls back to the plain default week, so the dialog never shows a
    // partial week.
    if (schedule != null && schedule.shifts.isNotEmpty()) {
        val default = createDefaultWeekShifts()
        // Days missing from the fetched schedule are shown as days off
        historyDialogShifts.value = default.map { def ->
            schedule.shifts.find { it.dayOfWeek == def.dayOfWeek } ?: def.copy(isOffDay = true)
        }
    } else {
        historyDialogShifts.value = createDefaultWeekShifts()
    }
    isHistoryLoading.value = false
}
