/*
 * Collects a task's title, optional description, free-text due date, priority and a single
 * assignee, then builds an EmployeeTask and passes it to saveTask in a coroutine. The employee
 * list comes from the repository's employees flow, which is filled by a fetch on first
 * composition. The save button stays disabled until a title and an assignee are set, and after
 * that while isSaving is true. isSaving is set before the launch and handed to saveTask. The
 * file-level opt-in is needed for FlowRow.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.melnovo.rs.ems

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.BackTopBar
import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Assigns a new task to one of the staff; it needs a title and an assignee. */
@Composable
fun CreateTaskScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is kept as a State instead of a delegated value, so the click handler reads the profile
    // current at click time and saveTask receives the State itself.
    val userProfile = repository.userProfile.collectAsStateWithLifecycle()
    val employees by repository.employees.collectAsStateWithLifecycle()
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val dueDate = remember { mutableStateOf("") }
    // The stored priority is the chip label itself, so the default must match one of the three
    // strings offered below.
    val priority = remember { mutableStateOf("Normal") }
    // The whole UserAccount is held, but selection is compared by id, so a refreshed employee list
    // with new instances still highlights the chosen chip.
    val assignee = remember { mutableStateOf<UserAccount?>(null) }
    // Once true, the enabled condition turns the button off, which blocks a second submit while
    // the first save is running.
    val isSaving = remember { mutableStateOf(false) }
    // With a Unit key this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { repository.fetchAllEmployees() }

    Scaffold(topBar = { BackTopBar(stringResource(R.string.nav_title_create_task), navController) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.tasks_title)) }, singleLine = true)
            OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.tasks_description)) })
            // The due date is plain text; it is trimmed on save but never parsed or checked.
            OutlinedTextField(dueDate.value, { dueDate.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.tasks_due_date)) }, singleLine = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The chip labels are fixed English strings and are saved as the task's priority
                // as they stand.
                listOf("Low", "Normal", "High").forEach { p -> FilterChip(priority.value == p, { priority.value = p }, { Text(p) }) }
            }
            Text(stringResource(R.string.tasks_assign_to))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Shows the email when the full name is blank after trimming, for example a name
                // of "  " displays the email.
                employees.forEach { e -> FilterChip(assignee.value?.id == e.id, { assignee.value = e }, { Text(e.fullName.trim().ifBlank { e.email }) }) }
            }
            // The !! on assignee relies on the enabled condition, which guarantees an assignee
            // exists when onClick can fire. assignedById is filled from the profile's email.
            Button(
                enabled = !isSaving.value && title.value.isNotBlank() && assignee.value != null,
                onClick = {
                    isSaving.value = true
                    val profile = userProfile.value
                    val task = EmployeeTask(
                        assignedToId = assignee.value!!.id,
                        assignedById = profile.email,
                        assignedByName = profile.fullName,
                        title = title.value.trim(),
                        description = description.value.trim(),
                        dueDate = dueDate.value.trim(),
                        priority = priority.value
                    )
                    scope.launch(Dispatchers.Main) { saveTask(repository, task, context, profile.email, navController, userProfile, isSaving) }
                }
            ) { Text(stringResource(R.string.btn_save)) }
        }
    }
}
