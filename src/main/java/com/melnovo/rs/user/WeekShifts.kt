package com.melnovo.rs.user

import com.melnovo.rs.WorkShift
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The Monday of this week moved by [offset] weeks, as "dd-MM-yyyy" (the form the schedules are stored under). */
internal fun getMondayOfWeek(offset: Int): String {
    val cal = Calendar.getInstance(Locale.US)
    cal.firstDayOfWeek = Calendar.MONDAY
    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    cal.add(Calendar.WEEK_OF_YEAR, offset)
    return SimpleDateFormat("dd-MM-yyyy", Locale.US).format(cal.time)
}

/** Monday to Sunday, 08:00 to 17:00, the weekend off. */
internal fun createDefaultWeekShifts(): List<WorkShift> =
    listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday").map { day ->
        WorkShift(day, "08:00", "17:00", isOffDay = day == "Saturday" || day == "Sunday")
    }
