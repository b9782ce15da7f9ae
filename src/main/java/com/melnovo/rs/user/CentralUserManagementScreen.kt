/*
 * Lists the accounts in the database for users who hold the MANAGE_USERS permission, and lets them
 * act on one account at a time. LoadDbUsersAction fills the account list in local state on first
 * composition. After that, the refresh, create, delete and sheet actions receive that state. The
 * list is filtered by the search text against name and email and split into pages of ten, and
 * ClampPageAction runs whenever the page count changes. Online sessions come from
 * UserSessionControl.activeUsers and are listed separately. Tapping an account stores it in
 * selectedUser and opens a dialog whose actions are launched on the main dispatcher. Deletion
 * needs a second confirmation dialog.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.melnovo.rs.user

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.melnovo.rs.UserRole
import com.melnovo.rs.UserSession
import com.melnovo.rs.control.ProtectedBlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This page size sets both the page count and which slice of accounts a page index shows.
 */
private const val USERS_PER_PAGE = 10

/**
 * All accounts of the database, paged and searchable, with who is online now (the presence documents);
 * a tapped account opens its sheet: approve or reject, role, suspend, force logout, delete.
 */
@Composable
fun CentralUserManagementScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    // Its actions end in toasts after IO work, so they are launched on Dispatchers.Main.
    val scope = rememberCoroutineScope()
    // The profile is read as a plain value, and its role and email feed every permission check on
    // this screen.
    val profile = repository.userProfile.collectAsStateWithLifecycle().value
    val dbUsers = remember { mutableStateOf<List<UserSession>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // isPullRefreshing and pullDistance are handed to the refresh and delete actions. This screen
    // itself only reads isPullRefreshing, to show the progress bar.
    val isPullRefreshing = remember { mutableStateOf(false) }
    val pullDistance = remember { mutableFloatStateOf(0f) }
    val selectedUser = remember { mutableStateOf<UserSession?>(null) }
    val showUserSheet = remember { mutableStateOf(false) }
    val showCreateUserDialog = remember { mutableStateOf(false) }
    val showDeleteUserDialog = remember { mutableStateOf(false) }
    val isCreatingUser = remember { mutableStateOf(false) }
    val isDeletingUser = remember { mutableStateOf(false) }
    val currentPage = remember { mutableStateOf(0) }
    val query = remember { mutableStateOf("") }
    // Keyed on Unit, so the load runs once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { LoadDbUsersAction(context, isLoading, dbUsers).run() }

    // Only sessions flagged as online are listed in the online section, and their count heads that
    // section.
    val online = UserSessionControl.activeUsers.filter { it.isOnline }
    // An empty query matches every account, because every string contains the empty string. The
    // match ignores case and runs against the display name and email joined by a space.
    val shown = getDbUsers(dbUsers).filter { (it.displayName + " " + it.email).contains(query.value.trim(), ignoreCase = true) }
    // Ceiling division with a floor of one page. Example: 23 matches give (23 + 9) / 10 = 3 pages.
    // 0 matches give 0, which is raised to 1, so the label reads page 1 of 1.
    val totalPages = maxOf(1, (shown.size + USERS_PER_PAGE - 1) / USERS_PER_PAGE)
    // The effect is keyed on totalPages, so whenever a search or a reload changes the page count,
    // ClampPageAction runs with the new count and currentPage.
    LaunchedEffect(totalPages) { ClampPageAction(totalPages, currentPage).run() }
    // Example: page index 2 with 23 matches drops the first 20 accounts and takes the last 3.
    val page = shown.drop(getCurrentPage(currentPage) * USERS_PER_PAGE).take(USERS_PER_PAGE)

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.nav_title_central_users), navController) {
                // Hands the scope and the pull-refresh states to refreshUserList. The progress bar
                // above the list watches the same isPullRefreshing.
                IconButton(onClick = { refreshUserList(scope, isPullRefreshing, context, dbUsers, pullDistance) }) {
                    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.users_refresh))
                }
            }
        },
        floatingActionButton = {
            ProtectedBlock(AppPermission.MANAGE_USERS, profile.role, profile.email) {
                // The create button is composed only inside ProtectedBlock for MANAGE_USERS, which
                // is checked against the signed-in profile's role and email.
                FloatingActionButton(onClick = { setShowCreateUserDialog(showCreateUserDialog, true) }) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.users_create))
                }
            }
        }
    ) { padding ->
        ProtectedBlock(
            AppPermission.MANAGE_USERS, profile.role, profile.email, Modifier.padding(padding),
            hiddenContent = { Text(stringResource(R.string.access_restricted_title), Modifier.padding(padding).padding(16.dp)) }
        ) {
            // The list renders only when ProtectedBlock grants MANAGE_USERS. Otherwise
            // hiddenContent, the access-restricted title, is shown in its place.
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One indicator covers both the first load and a refresh.
                item { if (isLoading.value || isPullRefreshing.value) LinearProgressIndicator(Modifier.fillMaxWidth()) }
                item { Text(stringResource(R.string.users_online_now, online.size), style = MaterialTheme.typography.titleMedium) }
                // The online_ prefix keeps these keys apart from the account rows' keys in the
                // same LazyColumn, which throws on duplicate keys.
                items(online, key = { "online_" + it.email }) { session ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) {
                            Text(session.displayName)
                            Text("${session.email} · ${session.lastLoginFormatted}", style = MaterialTheme.typography.bodySmall)
                        }
                        // Force logout calls UserSessionControl directly and asks for no
                        // confirmation.
                        TextButton(onClick = { UserSessionControl.forceLogoutUser(session.email) }) { Text(stringResource(R.string.users_force_logout)) }
                    }
                }
                item { HorizontalDivider() }
                item {
                    // Each change to the query also runs ResetPageAction on currentPage, in
                    // addition to the clamp that follows from the new page count.
                    OutlinedTextField(query.value, { query.value = it; ResetPageAction(currentPage).run() }, Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.search)) }, singleLine = true)
                }
                // An account with a blank id is keyed by its email. A row counts as online when
                // the database flag says so or when an active session has the same email, compared
                // ignoring case.
                items(page, key = { it.id.ifBlank { it.email } }) { user ->
                    val isOnline = user.isOnline || online.any { it.email.equals(user.email, ignoreCase = true) }
                    // OpenUserSheetAction is passed as the click callback itself, holding this
                    // row's user and the two states that the sheet reads.
                    Column(Modifier.fillMaxWidth().clickable(onClick = OpenUserSheetAction(user, selectedUser, showUserSheet)).padding(vertical = 4.dp)) {
                        Text(user.displayName, style = MaterialTheme.typography.titleSmall)
                        // listOfNotNull drops the suspended and online labels when they do not
                        // apply, so a plain account reads email · role · status.
                        Text(listOfNotNull(user.email, user.role, user.status, stringResource(R.string.users_suspended).takeIf { user.isSuspended },
                            stringResource(R.string.users_online).takeIf { isOnline }).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both arrows read and write the page through getCurrentPage and
                        // setCurrentPage. Their enabled flags keep the index between 0 and
                        // totalPages - 1.
                        IconButton(onClick = { setCurrentPage(currentPage, getCurrentPage(currentPage) - 1) }, enabled = getCurrentPage(currentPage) > 0) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.content_desc_prev_page))
                        }
                        // The index is zero-based, so one is added for display.
                        Text(stringResource(R.string.page_x_of_y, getCurrentPage(currentPage) + 1, totalPages), Modifier.padding(top = 12.dp))
                        IconButton(onClick = { setCurrentPage(currentPage, getCurrentPage(currentPage) + 1) }, enabled = getCurrentPage(currentPage) < totalPages - 1) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(R.string.content_desc_next_page))
                        }
                    }
                }
            }
        }
    }

    // Both dialogs below read this one selected account, and neither is drawn while it is null.
    val user = selectedUser(selectedUser)
    if (showUserSheet.value && user != null) {
        AlertDialog(
            onDismissRequest = { setShowUserSheet(showUserSheet, show = false) },
            title = { Text(user.displayName) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${user.email} · ${user.status}")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // There is one chip per UserRole, and the chip whose name equals the
                        // account's stored role string is shown as selected. After updateUserRole
                        // returns, loadDbUsers is called with the list and sheet states.
                        UserRole.values().forEach { role ->
                            FilterChip(selected = user.role == role.name, label = { Text(stringResource(role.labelRes())) }, onClick = {
                                scope.launch(Dispatchers.Main) { repository.updateUserRole(user.id, role); loadDbUsers(dbUsers, showUserSheet) }
                            })
                        }
                    }
                    // Approve is hidden for accounts already APPROVED and Reject for accounts
                    // already REJECTED, comparing without regard to case. Any other status shows
                    // both buttons.
                    if (!user.status.equals("APPROVED", ignoreCase = true)) {
                        OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { approveUser(context, selectedUser, dbUsers, showUserSheet) } }) { Text(stringResource(R.string.users_approve)) }
                    }
                    if (!user.status.equals("REJECTED", ignoreCase = true)) {
                        OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { rejectUser(context, selectedUser, dbUsers, showUserSheet) } }) { Text(stringResource(R.string.users_reject)) }
                    }
                    // The label follows the current flag: Reactivate for a suspended account,
                    // Suspend otherwise.
                    OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { toggleUserSuspension(user, context, dbUsers, showUserSheet) } }) {
                        Text(stringResource(if (user.isSuspended) R.string.users_reactivate else R.string.users_suspend))
                    }
                    OutlinedButton(onClick = { UserSessionControl.forceLogoutUser(user.email) }) { Text(stringResource(R.string.users_force_logout)) }
                    // Delete only opens the confirmation dialog below and does not delete anything
                    // itself.
                    OutlinedButton(onClick = { setShowDeleteUserDialog(showDeleteUserDialog, true) }) { Text(stringResource(R.string.users_delete)) }
                }
            },
            confirmButton = { TextButton(onClick = { setShowUserSheet(showUserSheet, show = false) }) { Text(stringResource(R.string.close)) } }
        )
    }
    // The dialog needs both its flag and a selected account, so setting the flag alone shows
    // nothing.
    if (showDeleteUserDialog.value && user != null) {
        AlertDialog(
            onDismissRequest = { setShowDeleteUserDialog(showDeleteUserDialog, false) },
            title = { Text(stringResource(R.string.users_delete_confirm, user.displayName)) },
            confirmButton = {
                TextButton(enabled = !isDeletingUser.value, onClick = {
                    scope.launch(Dispatchers.Main) {
                        // The confirm button is disabled while isDeletingUser is true.
                        // DeleteUserAction receives that flag together with the list, dialog,
                        // refresh and selection states.
                        DeleteUserAction(context, isDeletingUser, dbUsers, user, showDeleteUserDialog, scope, isPullRefreshing, pullDistance, showUserSheet, selectedUser).run()
                    }
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = { TextButton(onClick = { setShowDeleteUserDialog(showDeleteUserDialog, false) }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    // The dialog only builds the input. Creation runs in the screen's scope through
    // CreateUserAction, which receives the creating flag, the list and the dialog state.
    if (showCreateUserDialog.value) CreateUserDialog(isCreatingUser, showCreateUserDialog) { input ->
        scope.launch(Dispatchers.Main) { CreateUserAction(input, context, isCreatingUser, dbUsers, showCreateUserDialog).run() }
    }
}

@Composable
private fun CreateUserDialog(isCreatingUser: MutableState<Boolean>, showCreateUserDialog: MutableState<Boolean>, onCreate: (AdminNewUserInput) -> Unit) {
    // fields and values are parallel lists, so on confirm v[i] is the text of the field with label
    // i. The badge number v[5] and the salary v[6] are passed to AdminNewUserInput out of list
    // order. A salary that does not parse, such as an empty field, becomes 0.0, and status is
    // always APPROVED.
    val fields = listOf(R.string.label_first_name, R.string.label_middle_name, R.string.label_last_name, R.string.label_email,
        R.string.label_password, R.string.label_badge_number, R.string.users_salary)
    // remember keeps the text across recompositions, and each new showing of the dialog starts
    // with empty fields.
    val values = remember { fields.map { mutableStateOf("") } }
    // New accounts start with AGENT preselected.
    val role = remember { mutableStateOf(UserRole.AGENT) }
    AlertDialog(
        onDismissRequest = { setShowCreateUserDialog(showCreateUserDialog, false) },
        title = { Text(stringResource(R.string.users_create)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                fields.forEachIndexed { i, label ->
                    OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(stringResource(label)) }, singleLine = true)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    UserRole.values().forEach { r -> FilterChip(role.value == r, { role.value = r }, { Text(stringResource(r.labelRes())) }) }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !isCreatingUser.value, onClick = {
                val v = values.map { it.value.trim() }
                onCreate(AdminNewUserInput(v[0], v[1], v[2], v[3], v[4], role.value.name, v[6].toDoubleOrNull() ?: 0.0, "APPROVED", v[5]))
            }) { Text(stringResource(R.string.users_create)) }
        },
        dismissButton = { TextButton(onClick = { setShowCreateUserDialog(showCreateUserDialog, false) }) { Text(stringResource(R.string.cancel)) } }
    )
}
