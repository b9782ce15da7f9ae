/*
 * Lists tasks from the repository's tasks flow, loaded by fetchTasksForUser with the signed-in
 * profile's email and role. AccessControl.canReviewTasks on that role decides whether the create
 * button and the approve and reject actions appear. Starting a task updates its status directly.
 * Marking it done, approving and rejecting all set one shared pending pair, which opens
 * TaskStatusDialog. Confirming the dialog clears the pair, calls updateTaskStatus and then
 * refreshes, and every status change is followed by a refresh so the list shows the repository's
 * latest state.
 */
package com.melnovo.rs.ems

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.BackTopBar
import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.TaskStatus
import com.melnovo.rs.control.AccessControl
import kotlinx.coroutines.launch

/**
 * The signed-in user's tasks (a manager sees all): start one, mark it done with notes and attachments;
 * a manager approves or rejects done tasks and assigns new ones.
 */
@Composable
fun TaskDashboardScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val userProfile = repository.userProfile.collectAsStateWithLifecycle()
    val tasks by repository.tasks.collectAsStateWithLifecycle()
    val employees by repository.employees.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // This is recomputed on every composition, so a change of role in the profile flow switches
    // the manager controls on or off.
    val isManager = AccessControl.canReviewTasks(userProfile.value.role)
    // A non-null value opens the dialog further down, and only one task can be awaiting
    // confirmation at a time.
    val pending = remember { mutableStateOf<Pair<EmployeeTask, TaskStatus>?>(null) }
    // The profile is read when refresh is invoked, not when the lambda is created, so a later call
    // uses the email and role current at that moment.
    val refresh: suspend () -> Unit = { repository.fetchTasksForUser(userProfile.value.email, userProfile.value.role) }
    // Tasks and employees are loaded by two separate effects, each running once per entry into
    // composition.
    LaunchedEffect(Unit) { refresh() }
    LaunchedEffect(Unit) { repository.fetchAllEmployees() }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.nav_title_task_dashboard), navController) {
                // Reruns the same query as the initial load.
                IconButton(onClick = { scope.launch { refresh() } }) { Icon(Icons.Default.Refresh, stringResource(R.string.users_refresh)) }
            }
        },
        floatingActionButton = {
            if (isManager) FloatingActionButton(onClick = { navController.navigate(Screen.CreateTask.route) }) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.nav_title_create_task))
            }
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The placeholder is an extra lazy item; the items call below adds nothing when the
            // list is empty.
            if (tasks.isEmpty()) item { Text(stringResource(R.string.tasks_none)) }
            // Keying by id keeps each card tied to its task across refreshes; LazyColumn rejects
            // duplicate keys, so task ids must be unique.
            items(tasks, key = { it.id }) { task ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(task.title, style = MaterialTheme.typography.titleMedium)
                        if (task.description.isNotBlank()) Text(task.description)
                        // Joins the formatted due date, the priority and the status enum name with
                        // " · ", for example a High task in PENDING ends with "High · PENDING".
                        Text(listOf(stringResource(R.string.due_date_label, task.dueDate), task.priority, task.status.name).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall)
                        // Resolves the assignee's display name from the employees list and falls
                        // back to the raw assignedToId when no match exists, such as before
                        // fetchAllEmployees has returned.
                        Text(stringResource(R.string.tasks_assigned_by, task.assignedByName,
                            employees.find { it.id == task.assignedToId }?.let { e -> e.fullName.trim().ifBlank { e.email } } ?: task.assignedToId), style = MaterialTheme.typography.bodySmall)
                        if (task.completionNotes.isNotBlank()) Text(task.completionNotes)
                        // Attachments are stored as one comma-separated string; blank pieces are
                        // dropped and only the part after the last '/' is shown, so
                        // "a/b/report.pdf,,x.png" lists "report.pdf" and "x.png".
                        task.attachments.split(",").filter { it.isNotBlank() }.forEach { Text(it.substringAfterLast('/'), style = MaterialTheme.typography.bodySmall) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only PENDING tasks can be started.
                            if (task.status == TaskStatus.PENDING) {
                                OutlinedButton(onClick = { scope.launch { repository.updateTaskStatus(task.id, TaskStatus.IN_PROGRESS); refresh() } }) {
                                    Text(stringResource(R.string.tasks_start))
                                }
                            }
                            // REJECTED is included so a rejected task can be completed and
                            // submitted again.
                            if (task.status in listOf(TaskStatus.PENDING, TaskStatus.IN_PROGRESS, TaskStatus.REJECTED)) {
                                OutlinedButton(onClick = { pending.value = task to TaskStatus.COMPLETED }) { Text(stringResource(R.string.tasks_mark_done)) }
                            }
                            // Review actions need both the manager role and a COMPLETED task.
                            if (isManager && task.status == TaskStatus.COMPLETED) {
                                OutlinedButton(onClick = { pending.value = task to TaskStatus.APPROVED }) { Text(stringResource(R.string.users_approve)) }
                                OutlinedButton(onClick = { pending.value = task to TaskStatus.REJECTED }) { Text(stringResource(R.string.users_reject)) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown whenever pending is set, outside the Scaffold, so it overlays the whole
    // screen.
    pending.value?.let { (task, status) ->
        TaskStatusDialog(status, onDismiss = { pending.value = null }) { text, files ->
            pending.value = null
            // pending is cleared before the launch, so the dialog closes at once instead of
            // staying open while the update runs.
            scope.launch {
                // Completion passes the text as notes, null for the fourth argument and the picked
                // files. Approve and reject pass the text only as reviewerComment.
                if (status == TaskStatus.COMPLETED) repository.updateTaskStatus(task.id, status, text, null, files)
                else repository.updateTaskStatus(task.id, status, reviewerComment = text)
                // Refreshes after the update finishes, so the list shows the new status.
                refresh()
            }
        }
    }
}

/** Notes and attachments when a task is done; the reviewer's comment when it is approved or rejected. */
@Composable
private fun TaskStatusDialog(status: TaskStatus, onDismiss: () -> Unit, onConfirm: (String, List<Uri>) -> Unit) {
    // Text and files live only while the dialog is shown; clearing pending removes the dialog, so
    // the next one starts empty.
    val text = remember { mutableStateOf("") }
    val files = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // New picks are appended, not replaced, so several picker runs add up and a file chosen twice
    // is listed twice.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { files.value = files.value + it }
    // Only completion asks for attachments; approve and reject show just the comment field.
    val isDone = status == TaskStatus.COMPLETED
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(status.name) },
        text = {
            Column {
                OutlinedTextField(text.value, { text.value = it }, label = { Text(stringResource(if (isDone) R.string.tasks_notes else R.string.tasks_reviewer_comment)) })
                if (isDone) {
                    OutlinedButton(onClick = { picker.launch("*/*") }) { Text(stringResource(R.string.tasks_attach_files)) }
                    // lastPathSegment can be null, which shows as an empty line.
                    files.value.forEach { Text(it.lastPathSegment.orEmpty(), style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(text.value.trim(), files.value) }) { Text(stringResource(R.string.btn_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
