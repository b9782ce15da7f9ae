/*
 * Holds the chosen employee, this week's shift list and an optional history offset in remembered
 * state. Changing the employee restarts an effect that reloads this week through loadHistoryShifts
 * with offset 0. Setting the offset runs a second effect that loads that week into a separate
 * list, shown in a dialog. Users whom rememberIsActionPermitted grants MANAGE_SCHEDULES see
 * employee chips, editable rows and a save button, which stores a WorkSchedule for the selected
 * employee and the week from getMondayOfWeek(0). Everyone else sees the same rows disabled. The
 * dialog steps back one week per press and forward only while the offset is below -1, so it never
 * shows the current week.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.melnovo.rs.user

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.AppPermission
import com.melnovo.rs.BackTopBar
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.WorkSchedule
import com.melnovo.rs.WorkShift
import com.melnovo.rs.control.rememberIsActionPermitted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One employee's shifts for this week (employeeId: an id or an email); whoever may manage schedules picks
 * another employee, edits and saves. Past weeks open read-only, one week at a time.
 */
@Composable
fun SchedulePlannerScreen(navController: NavController, employeeId: String) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reading .value directly still recomposes the screen whenever the profile flow emits.
    val profile = repository.userProfile.collectAsStateWithLifecycle().value
    val employees by repository.employees.collectAsStateWithLifecycle()
    // The answer depends on both the role and the email, so it is recomputed when either changes.
    val canManage = rememberIsActionPermitted(AppPermission.MANAGE_SCHEDULES, profile.role, profile.email)
    // Starts from the navigation argument. After a chip is tapped, it holds that employee's email.
    val currentEmployeeId = remember { mutableStateOf(employeeId) }
    // Default rows stand in until the first load, but they stay hidden while isLoading is true.
    val shifts = remember { mutableStateOf(createDefaultWeekShifts()) }
    // Starts true so no rows are shown before the first load reports that it is done.
    val isLoading = remember { mutableStateOf(true) }
    // Null means the history dialog is closed. Negative values count weeks back, and the dialog
    // opens at -1.
    val historyOffset = remember { mutableStateOf<Int?>(null) }
    val historyShifts = remember { mutableStateOf<List<WorkShift>>(emptyList()) }
    val isHistoryLoading = remember { mutableStateOf(false) }
    // Recomputed on every recomposition and used both for the heading and as the week key when
    // saving.
    val weekStart = getMondayOfWeek(0)
    // The loads end on the main thread, so their results never land while a frame is being composed.
    LaunchedEffect(currentEmployeeId.value) {
        // Set before the load so the previous employee's rows hide while the new ones are fetched.
        // A change of key cancels any load still running.
        isLoading.value = true
        // The same loader serves this week with offset 0, writing into shifts rather than
        // historyShifts.
        withContext(Dispatchers.Main) { loadHistoryShifts(0, repository, currentEmployeeId, shifts, isLoading) }
    }
    LaunchedEffect(historyOffset.value) {
        // When the dialog closes, the key becomes null and the effect stops here. historyShifts
        // keeps the last loaded week until the next load.
        val offset = historyOffset.value ?: return@LaunchedEffect
        isHistoryLoading.value = true
        // Keyed only on the offset, so switching employees while the dialog is open doesn't reload
        // the week it shows.
        withContext(Dispatchers.Main) { loadHistoryShifts(offset, repository, currentEmployeeId, historyShifts, isHistoryLoading) }
    }

    Scaffold(topBar = { BackTopBar(stringResource(R.string.nav_title_schedule_planner), navController) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (canManage) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A chip is selected when the current value matches either the id or the email,
                // because the navigation argument may be either one. Tapping a chip always stores
                // the email.
                employees.forEach { e ->
                    FilterChip(currentEmployeeId.value.let { it == e.id || it == e.email }, { currentEmployeeId.value = e.email },
                        { Text(e.fullName.trim().ifBlank { e.email }) })
                }
            }
            Text(stringResource(R.string.schedule_week_of, weekStart), style = MaterialTheme.typography.titleMedium)
            // Each edit below copies the list, replaces item i with a modified copy of its shift,
            // and assigns the new list, which is what triggers recomposition.
            if (!isLoading.value) shifts.value.forEachIndexed { i, shift ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(shift.dayOfWeek, Modifier.width(96.dp))
                    Checkbox(shift.isOffDay, { off -> shifts.value = shifts.value.toMutableList().also { it[i] = shift.copy(isOffDay = off) } }, enabled = canManage)
                    Text(stringResource(R.string.schedule_off))
                    // Off days hide the time fields, but the start and end times stay in the shift
                    // and come back when the box is unticked.
                    if (!shift.isOffDay) {
                        // The times are free text. Nothing here checks their format before saving.
                        OutlinedTextField(shift.startTime, { t -> shifts.value = shifts.value.toMutableList().also { it[i] = shift.copy(startTime = t) } },
                            Modifier.width(88.dp), enabled = canManage, singleLine = true)
                        OutlinedTextField(shift.endTime, { t -> shifts.value = shifts.value.toMutableList().also { it[i] = shift.copy(endTime = t) } },
                            Modifier.width(88.dp), enabled = canManage, singleLine = true)
                    }
                }
            }
            // Launched on the main dispatcher so the toast is shown from the main thread. The
            // toast follows once saveWorkSchedule returns, and its return value is not read.
            if (canManage) Button(onClick = {
                scope.launch(Dispatchers.Main) {
                    // The employee key is whatever currentEmployeeId holds, which can be an id or
                    // an email, as described at the chip selection above.
                    repository.saveWorkSchedule(WorkSchedule(currentEmployeeId.value, weekStart, shifts.value))
                    Toast.makeText(context, context.getString(R.string.schedule_saved), Toast.LENGTH_SHORT).show()
                }
            }) { Text(stringResource(R.string.btn_save)) }
            // Opens the dialog at last week, which also starts the history effect.
            OutlinedButton(onClick = { historyOffset.value = -1 }) { Text(stringResource(R.string.schedule_past_weeks)) }
        }
    }

    // The dialog exists only while the offset is non-null. "Previous week" always decrements, with
    // no lower bound.
    historyOffset.value?.let { offset ->
        AlertDialog(
            onDismissRequest = { historyOffset.value = null },
            title = { Text(stringResource(R.string.schedule_week_of, getMondayOfWeek(offset))) },
            text = {
                Column {
                    // Lines appear only once the history load is reported done. Each one shows the
                    // day name with either the off label or a start–end range.
                    if (!isHistoryLoading.value) historyShifts.value.forEach { s ->
                        Text(s.dayOfWeek + ": " + if (s.isOffDay) stringResource(R.string.schedule_off) else "${s.startTime} - ${s.endTime}")
                    }
                }
            },
            confirmButton = { TextButton(onClick = { historyOffset.value = offset - 1 }) { Text(stringResource(R.string.schedule_previous_week)) } },
            dismissButton = {
                Row {
                    // Next week appears only below -1. For example, at -3 it moves to -2, and at
                    // -2 it moves to -1, where the button disappears.
                    if (offset < -1) TextButton(onClick = { historyOffset.value = offset + 1 }) { Text(stringResource(R.string.schedule_next_week)) }
                    // Setting null both closes the dialog and makes the history effect return
                    // without loading.
                    TextButton(onClick = { historyOffset.value = null }) { Text(stringResource(R.string.close)) }
                }
            }
        )
    }
}
