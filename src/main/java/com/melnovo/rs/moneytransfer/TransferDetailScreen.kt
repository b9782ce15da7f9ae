/*
 * Shows one money transfer from the repository's moneyTransfers flow, looked up by transactionId,
 * while a fetch for that id runs on entry. The role check comes first, so the transfer and its
 * buttons render only for an admin. From the detail an admin can open the receipt route or, for a
 * PENDING transfer, raise a confirmation dialog whose yes button calls cancelTransfer.
 */
package com.melnovo.rs.moneytransfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.UserRole

/** A transfer in full for an admin, who may cancel it while it is pending; others are told it is for admins. */
@Composable
fun TransferDetailScreen(navController: NavController, transactionId: String) {
    val repository = LocalShippingRepository.current
    val profile by repository.userProfile.collectAsStateWithLifecycle()
    val transfers by repository.moneyTransfers.collectAsStateWithLifecycle()
    // Null until a transfer with this exact id is in the collected list; until then the screen
    // stays on the loading text.
    val transfer = transfers.find { it.transactionId == transactionId }
    // Plain remember, so an open dialog does not survive a configuration change.
    var confirmCancel by remember { mutableStateOf(false) }
    // Keyed on transactionId, so the fetch runs once on entry and again only if the id changes,
    // even when the transfer is already in the list.
    LaunchedEffect(transactionId) { repository.fetchTransferOnline(transactionId, false) }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_title_transfer_detail)) }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            when {
                // Checked before the null case, so a non-admin sees this message and never the
                // loading text.
                profile.role != UserRole.ADMIN -> Text("Transfer details are for administrators only.")
                transfer == null -> Text("Loading transfer…")
                else -> {
                    TransferSummary(transfer)
                    // A blank sender name shows as a dash.
                    Text("Sent by ${transfer.initiatedByName.ifBlank { "-" }}")
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = { navController.navigate(Screen.TransferConfirmation.createRoute(transactionId)) }) { Text("Receipt") }
                        // The cancel button exists only while the status is PENDING; any other
                        // status leaves just the receipt button.
                        if (transfer.status == TransferStatus.PENDING) Button(onClick = { confirmCancel = true }) { Text("Cancel transfer") }
                    }
                }
            }
        }
    }
    // Composed after the Scaffold so the dialog sits over the screen; both buttons and an outside
    // tap clear the flag, and only the confirm button calls cancelTransfer.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = { Text("Cancel this transfer?") },
            text = { Text("The receiver will no longer be able to pick it up.") },
            confirmButton = { TextButton(onClick = { repository.cancelTransfer(transactionId); confirmCancel = false }) { Text("Yes, cancel it") } },
            dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text(stringResource(R.string.action_cancel)) } }
        )
    }
}
