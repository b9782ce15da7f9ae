/*
 * Lets an admin set how much of each permission a role, or a single user, is given. With the email
 * field blank, every row reads and writes the selected role's level through AccessControl. With an
 * email entered, the rows read and write that user's override instead and gain a Default chip. The
 * whole list sits inside ProtectedBlock for MANAGE_ACCESS, which shows a restricted message in its
 * place when hidden.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.melnovo.rs.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.BackTopBar
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.UserRole

/**
 * mapOf keeps insertion order, so the chips appear as granted, disabled, hidden.
 */
private val levelLabels = mapOf(
    AccessLevel.GRANTED to R.string.access_level_granted,
    AccessLevel.VISIBLE_DISABLED to R.string.access_level_disabled,
    AccessLevel.HIDDEN to R.string.access_level_hidden
)

/**
 * Each permission's level for a role (stored in Firestore settings/access_control), or, once an email is
 * entered, that user's own override (settings/user_overrides; "Default" removes it).
 */
@Composable
fun AdminAccessScreen(navController: NavController) {
    val profile = LocalShippingRepository.current.userProfile.collectAsStateWithLifecycle().value
    val overrides by AccessControl.userOverridesFlow.collectAsStateWithLifecycle()
    // Role and email are held only in remember, so they go back to MANAGER and blank once the
    // screen leaves composition.
    val role = remember { mutableStateOf(UserRole.MANAGER) }
    val email = remember { mutableStateOf("") }

    Scaffold(topBar = { BackTopBar(stringResource(R.string.nav_title_admin_access), navController) }) { padding ->
        ProtectedBlock(
            AppPermission.MANAGE_ACCESS, profile.role, profile.email, Modifier.padding(padding),
            hiddenContent = { Text(stringResource(R.string.access_restricted_title), Modifier.padding(padding).padding(16.dp)) }
        ) {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // ADMIN is left out, so its levels cannot be edited here.
                        UserRole.values().filter { it != UserRole.ADMIN }.forEach { r ->
                            FilterChip(role.value == r, { role.value = r }, { Text(stringResource(r.labelRes())) })
                        }
                    }
                    OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(stringResource(R.string.access_user_email)) })
                }
                items(AppPermission.values().toList(), key = { it.name }) { permission ->
                    val userEmail = email.value.trim()
                    // The email is trimmed before the blank test, so an email of only spaces still
                    // means role mode. A null from getSpecificOverride means the user has no
                    // override, which leaves only the Default chip selected.
                    val current = if (userEmail.isBlank()) AccessControl.observeRoleAccess(role.value, permission)
                        // Reading overrides here recomposes the row when they change.
                        else overrides.let { AccessControl.getSpecificOverride(userEmail, permission) }
                    Column {
                        Text(permission.label, style = MaterialTheme.typography.titleSmall)
                        Text(permission.description, style = MaterialTheme.typography.bodySmall)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            levelLabels.forEach { (level, label) ->
                                FilterChip(current == level, {
                                    // The write uses the same blank test as the read above, so a
                                    // tap always goes to the target that the row is showing.
                                    if (userEmail.isBlank()) AccessControl.updateAccess(role.value, permission, level)
                                    else AccessControl.updateUserOverride(userEmail, permission, level)
                                }, { Text(stringResource(label)) })
                            }
                            // Only a user can fall back to the role level, so Default appears only
                            // in user mode and writes null.
                            if (userEmail.isNotBlank()) {
                                FilterChip(current == null, { AccessControl.updateUserOverride(userEmail, permission, null) },
                                    { Text(stringResource(R.string.access_level_default)) })
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
