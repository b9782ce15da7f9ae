package com.melnovo.rs.shipments

import android.content.Context
import com.melnovo.rs.UserProfile
import com.melnovo.rs.WorkSchedule
import com.melnovo.rs.WorkShift
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ShippingRepository(private val context: Context, private val dao: PgcDao) {
    private val prefs = context.getSharedPreferences("pgc_prefs", Context.MODE_PRIVATE)

    private val _userProfile = MutableStateFlow(
        UserProfile(
            name = prefs.getString("name", "User") ?: "User",
            role = prefs.getString("role", "Role") ?: "Role",
            email = prefs.getString("email", "") ?: "",
            phone = prefs.getString("phone", "") ?: ""
        )
    )

    private val _employees = MutableStateFlow<List<com.melnovo.rs.UserAccount>>(emptyList())
    private val _currentSchedule = MutableStateFlow(
        WorkSchedule(userId = "current_user", weekStartDate = "03-11-2025", shifts = emptyList())
    )

    /** Fetch work schedule for a user and week from the server */
    suspend fun fetchWorkSchedule(userId: String, weekStartDate: String): WorkSchedule? {
        // The employee list is loaded on first use so the id/email lookup below has data to
        // search.
        if (_employees.value.isEmpty()) {
            fetchAllEmployees()
        }
        // userId may hold either an id or an email. It resolves to the employee id, falling back
        // to the raw value when no employee matches.
        val targetUser = _employees.value.find { it.id == userId || it.email == userId }
        val targetId = targetUser?.id ?: userId

        val json = JSONObject().apply {
            put("user_id", targetId)
            put("week_start_date", weekStartDate)
        }
        return withContext(Dispatchers.IO) {
            val response = sendPostRequest("get_schedule", json)
            response?.let {
                try {
                    val root = JSONObject(it)
                    if (root.optString("status") == "success") {
                        val data = root.optJSONObject("schedule")
                        if (data != null) {
                            val shiftsArray = data.optJSONArray("shifts")
                            val shifts = mutableListOf<WorkShift>()

                            // A missing shifts array gives a schedule with no shifts.
                            shiftsArray?.let { array ->
                                for (i in 0 until array.length()) {
                                    // A non-object element throws here, which discards the whole
                                    // schedule via the catch below.
                                    val sObj = array.getJSONObject(i)
                                    val dayOfWeek = sObj.optString("day_of_week")
                                    val startTime = sObj.optString("start_time")
                                    val endTime = sObj.optString("end_time")
                                    // Only the value 1 marks an off day; a missing field or any
                                    // other value counts as a working day.
                                    val isOffDay = sObj.optInt("is_off_day", 0) == 1
                                    shifts.add(WorkShift(dayOfWeek, startTime, endTime, isOffDay))
                                }
                            }

                            val schedule = WorkSchedule(targetId, weekStartDate, shifts)

                            // Update _currentSchedule ONLY if it is the signed-in current user AND the current week
                            val currentUserEmail = _userProfile.value.email
                            val currentUserObj = _employees.value.find { it.email == currentUserEmail }
                            // If no employee has the signed-in email, this is empty and will not
                            // match any non-empty target id.
                            val currentUserId = currentUserObj?.id ?: ""

                            // Monday of the current week. firstDayOfWeek is set first so that a
                            // Sunday maps back to the preceding Monday rather than forward.
                            val cal = java.util.Calendar.getInstance(java.util.Locale.US)
                            cal.firstDayOfWeek = java.util.Calendar.MONDAY
                            cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
                            // The pattern must match the caller's weekStartDate exactly, because
                            // the two are compared as strings.
                            val currentWeekStart = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(cal.time)

                            if (targetId == currentUserId && weekStartDate == currentWeekStart) {
                                _currentSchedule.value = schedule
                            }
                            return@withContext schedule
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("PGC_SCHEDULE_DEBUG", "Error parsing schedule JSON", e)
                }
            }
            // Null when there is no response, the status is not success, the schedule object is
            // missing, or parsing throws.
            null
        }
    }

    /** Save work schedule for a user on the server */
    suspend fun saveWorkSchedule(schedule: WorkSchedule): Boolean {
        if (_employees.value.isEmpty()) {
            fetchAllEmployees()
        }
        val targetUser = _employees.value.find { it.id == schedule.userId || it.email == schedule.userId }
        val targetId = targetUser?.id ?: schedule.userId

        val currentUserEmail = _userProfile.value.email
        val currentUserObj = _employees.value.find { it.email == currentUserEmail }
        val currentUserId = currentUserObj?.id ?: ""

        val cal = java.util.Calendar.getInstance(java.util.Locale.US)
        cal.firstDayOfWeek = java.util.Calendar.MONDAY
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
        val currentWeekStart = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(cal.time)

        val scheduleToSave = WorkSchedule(targetId, schedule.weekStartDate, schedule.shifts)
        // Local state is updated before anything reaches the server.
        if (targetId == currentUserId && scheduleToSave.weekStartDate == currentWeekStart) {
            _currentSchedule.value = scheduleToSave
        }

        val shiftsArray = JSONArray()
        scheduleToSave.shifts.forEach { shift ->
            val obj = JSONObject().apply {
                put("day_of_week", shift.dayOfWeek)
                put("start_time", shift.startTime)
                put("end_time", shift.endTime)
                put("is_off_day", if (shift.isOffDay) 1 else 0)
            }
            shiftsArray.put(obj)
        }

        val json = JSONObject().apply {
            put("user_id", targetId)
            put("week_start_date", scheduleToSave.weekStartDate)
            put("shifts", shiftsArray)
        }
        return withContext(Dispatchers.IO) {
            // The action is stored and the worker enqueued before the direct post. The result is
            // always true, whatever the post returns.
            val entity = buildPendingSyncAction("save_schedule", json.toString())
            dao.insertSyncAction(entity)
            SyncWorker.enqueue(context)
            sendPostRequest("save_schedule", json)
            true
        }
    }
}
