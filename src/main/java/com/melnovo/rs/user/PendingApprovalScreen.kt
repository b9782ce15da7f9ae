/*
 * Collects the user profile and a pending-approval message from repository flows and shows the
 * name, email, status and any non-blank message. "Check again" calls
 * refreshPendingRegistrationStatus in a coroutine and disables itself until the call returns. It
 * then shows only an error result's message; any other result clears the error. "Back" calls
 * clearPendingRegistration directly, without a coroutine and without waiting for a running check.
 */
package com.melnovo.rs.user

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.shipments.AuthResult
import kotlinx.coroutines.launch

/**
 * Shown while a registration waits for an administrator: "check again" asks the server, and once
 * approved MainScreen moves the user home; "back" drops the pending registration on this device.
 */
@Composable
fun PendingApprovalScreen() {
    val repository = LocalShippingRepository.current
    // Collection pauses while the lifecycle is below STARTED, and each new profile value
    // recomposes the screen.
    val userProfile by repository.userProfile.collectAsStateWithLifecycle()
    // A blank message is collected like any other but is hidden.
    val message by repository.pendingApprovalMessage.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isChecking by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.nav_title_pending_approval), style = MaterialTheme.typography.headlineSmall)
        Text(userProfile.fullName, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.email_label_format, userProfile.email))
        // The label and the status are joined with a space. The status is written through its
        // string form.
        Text(stringResource(R.string.label_status_colon) + " " + userProfile.status)
        if (message.isNotBlank()) Text(message)
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                scope.launch {
                    // Disables the button so a second check can't overlap this one.
                    isChecking = true
                    val result = repository.refreshPendingRegistrationStatus()
                    // The safe cast yields null for any non-error result, so a successful check
                    // also wipes an earlier error.
                    errorMessage = (result as? AuthResult.Error)?.message
                    isChecking = false
                }
            },
            enabled = !isChecking,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.action_check_again))
        }
        // Not tied to isChecking, so it stays pressable while a check is still running.
        OutlinedButton(onClick = { repository.clearPendingRegistration() }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.back))
        }
    }
}
