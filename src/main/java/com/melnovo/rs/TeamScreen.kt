/*
 * Lists the repository's team members and lets permitted users add, edit or delete them, opting in
 * to the experimental FlowRow used by the role chips. A single editing state drives the form: null
 * hides the dialog, a default-built member means add, and an existing one means edit. The dialog
 * hands back an updated copy plus an optional picked-image URI string, which go to saveTeamMember;
 * deletes go straight to deleteTeamMember by id. Every action button is wrapped in ProtectedBlock
 * with the current role and email.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.melnovo.rs

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.control.ProtectedBlock
import kotlinx.coroutines.launch

/** The administration team (route "team_screen"): list, add or edit with a photo, delete. */
@Composable
fun TeamScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    // Read as a plain value, so the permission checks below use the profile of the latest
    // recomposition.
    val profile = repository.userProfile.collectAsStateWithLifecycle().value
    val team by repository.teamMembers.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Handed to refreshTeam, the only code here that can change it; the list shows a progress bar
    // while it is true.
    val isRefreshing = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<TeamMember?>(null) }
    // Loads the team once each time this screen enters composition; the toolbar button repeats the
    // same call.
    LaunchedEffect(Unit) { refreshTeam(repository, isRefreshing) }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.nav_title_team), navController) {
                // Launched in the screen's scope, so a refresh that is still running is cancelled
                // when the screen leaves composition.
                IconButton(onClick = { scope.launch { refreshTeam(repository, isRefreshing) } }) {
                    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.users_refresh))
                }
            }
        },
        floatingActionButton = {
            ProtectedBlock(AppPermission.MANAGE_TEAM_ADD, profile.role, profile.email) {
                // Add and edit share one dialog and one save path; only the starting member
                // differs.
                FloatingActionButton(onClick = { editing.value = TeamMember() }) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.team_add_member))
                }
            }
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Placed as the first item, so the bar scrolls away with the list instead of covering
            // it.
            item { if (isRefreshing.value) LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // Keys are member ids, which must be unique because LazyColumn rejects duplicate keys;
            // they also keep each row attached to the right member when the list changes.
            items(team, key = { it.id }) { member ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(member.name, style = MaterialTheme.typography.titleSmall)
                        // Blank parts are dropped before joining, so with an empty title and
                        // country "Peru" the line reads "Peru · " followed by the role's name.
                        Text(listOf(member.title, member.country, member.roleType.name).filter { it.isNotBlank() }.joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    ProtectedBlock(AppPermission.MANAGE_TEAM_EDIT, profile.role, profile.email) {
                        IconButton(onClick = { editing.value = member }) { Icon(Icons.Default.Edit, stringResource(R.string.action_edit)) }
                    }
                    ProtectedBlock(AppPermission.MANAGE_TEAM_DELETE, profile.role, profile.email) {
                        // Deletes at once by id, with no confirmation step.
                        IconButton(onClick = { repository.deleteTeamMember(member.id) }) { Icon(Icons.Default.Delete, stringResource(R.string.action_delete)) }
                    }
                }
            }
        }
    }

    // The dialog exists only while editing is non-null, so its remembered fields start fresh on
    // each open.
    editing.value?.let { member ->
        TeamMemberDialog(member, onDismiss = { editing.value = null }) { updated, photo ->
            repository.saveTeamMember(updated, photo)
            // Cleared right after saveTeamMember returns, which closes the dialog.
            editing.value = null
        }
    }
}

/** Name, title, country, role and an optional photo; saving needs a name. */
@Composable
private fun TeamMemberDialog(member: TeamMember, onDismiss: () -> Unit, onSave: (TeamMember, String?) -> Unit) {
    // Initial values are taken from the member once, when the dialog first composes; edits live
    // here until saved.
    val name = remember { mutableStateOf(member.name) }
    val title = remember { mutableStateOf(member.title) }
    val country = remember { mutableStateOf(member.country) }
    val role = remember { mutableStateOf(member.roleType) }
    // Null unless an image is picked in this dialog, so saving without picking passes null as the
    // photo.
    val photo = remember { mutableStateOf<String?>(null) }
    // A cancelled pick yields null and leaves any earlier choice in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> if (uri != null) photo.value = uri.toString() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.team_add_member)) },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource(R.string.team_name)) }, singleLine = true)
                OutlinedTextField(title.value, { title.value = it }, label = { Text(stringResource(R.string.team_title)) }, singleLine = true)
                OutlinedTextField(country.value, { country.value = it }, label = { Text(stringResource(R.string.label_country)) }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One chip per TeamRole value; tapping one replaces the role, so exactly one
                    // chip is selected.
                    TeamRole.values().forEach { r -> FilterChip(role.value == r, { role.value = r }, { Text(r.name) }) }
                }
                OutlinedButton(onClick = { picker.launch("image/*") }) { Text(stringResource(R.string.action_choose_photo)) }
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank(), onClick = {
                onSave(member.copy(name = name.value.trim(), title = title.value.trim(), country = country.value.trim(), roleType = role.value), photo.value)
            }) { Text(stringResource(R.string.btn_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
