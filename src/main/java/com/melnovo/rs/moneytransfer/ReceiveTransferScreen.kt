/*
 * Lets a pickup agent find a transfer by its pickup code and open its pickup screen. A tap on the
 * button starts one coroutine that tries fetchTransferOnline first and falls back to the pending
 * local lookup when that gives null. The result's status then either becomes an error message or,
 * for a pending transfer, triggers navigation to the pickup screen.
 */
package com.melnovo.rs.moneytransfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.TransferStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Looks a transfer up by its pickup code, on the server first and in the local list when offline,
 * and opens the pickup of a pending one.
 */
@Composable
fun ReceiveTransferScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // Null means no error to show. The same variable also decides, after a lookup, whether to
    // navigate.
    var message by remember { mutableStateOf<String?>(null) }
    // Disables the button while a lookup runs, so taps cannot start overlapping searches.
    var searching by remember { mutableStateOf(false) }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_title_receive_transfer)) }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Editing the code clears the last error.
            TransferField("Pickup code", code, KeyboardType.Number) { code = it; message = null }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(enabled = code.isNotBlank() && !searching, modifier = Modifier.fillMaxWidth(), onClick = {
                searching = true
                scope.launch(Dispatchers.Main) {
                    // Both lookups use the trimmed code. The local fallback runs only when the
                    // online call returns null.
                    val transfer = repository.fetchTransferOnline(code.trim(), true) ?: repository.getPendingTransferByCode(code.trim())
                    searching = false
                    // Only a PENDING transfer leaves the message null. A missing, completed or
                    // other-status transfer gets a message and stays on this screen.
                    message = when (transfer?.status) {
                        null -> "No transfer found for this code."
                        TransferStatus.PENDING -> null
                        TransferStatus.COMPLETED -> "This transfer was already picked up."
                        else -> "This transfer is ${transfer.status.name.lowercase()}."
                    }
                    // A null message here means the status was PENDING, so the transfer is known
                    // to be non-null.
                    if (message == null) navController.navigate(Screen.TransferPickup.createRoute(transfer!!.transactionId))
                }
            }) { Text("Find transfer") }
        }
    }
}
