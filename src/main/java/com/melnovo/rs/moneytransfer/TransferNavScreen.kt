/*
 * Lists money transfers from the repository flow and offers buttons to the send and receive
 * routes. Each transfer is filtered by MoneyTransferParityRules.isVisibleToAgencyDashboard, using
 * the signed-in user's agency location and admin flag. TransferRow draws each entry and takes
 * optional trailing actions. A row tap routes an admin to the detail screen and anyone else to the
 * confirmation screen.
 */
package com.melnovo.rs.moneytransfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.UserRole

/**
 * The bottom bar's transfers tab: send, receive, and the transfers this office may see (all of
 * them for an admin). A tap opens the detail for an admin and the receipt for others.
 */
@Composable
fun TransferNavScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val profile by repository.userProfile.collectAsStateWithLifecycle()
    val transfers by repository.moneyTransfers.collectAsStateWithLifecycle()
    // Only the access half of the pair is used; it may be null, and then the location id passed
    // below is empty.
    val (access, _) = currentAgency(profile.email)
    val isAdmin = profile.role == UserRole.ADMIN
    // Recomputed on every recomposition from the latest profile and transfers, so a role or list
    // change re-filters at once.
    val visible = transfers.filter { MoneyTransferParityRules.isVisibleToAgencyDashboard(it, access?.locationId.orEmpty(), isAdmin) }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_title_transfer)) }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { navController.navigate(Screen.SendTransfer.route) }) { Text(stringResource(R.string.nav_title_send_transfer)) }
                Button(onClick = { navController.navigate(Screen.ReceiveTransfer.route) }) { Text(stringResource(R.string.nav_title_receive_transfer)) }
            }
            // The message shows above the LazyColumn, which is still composed and simply has no
            // items.
            if (visible.isEmpty()) Text("No transfers yet.")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown in reverse of the repository's order; transactionId is the item key, and
                // Compose throws if two items share one, so ids must be unique in the list.
                items(visible.reversed(), key = { it.transactionId }) { transfer ->
                    TransferRow(transfer, onClick = {
                        navController.navigate(if (isAdmin) Screen.TransferDetail.createRoute(transfer.transactionId) else Screen.TransferConfirmation.createRoute(transfer.transactionId))
                    })
                }
            }
        }
    }
}

/** One transfer in a list: id, parties, amount, status and date; [actions] go at the end of the last line. */
@Composable
internal fun TransferRow(transfer: MoneyTransfer, onClick: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(MoneyTransferParityRules.displayTransactionId(transfer.transactionId), style = MaterialTheme.typography.titleSmall)
            Text("${transfer.senderName} (${transfer.senderCity}) → ${transfer.receiverName} (${transfer.receiverCity})")
            // The date comes from initiationDateTime, or from initiationDate when that is blank;
            // the status prints as its enum name.
            Text("${MoneyTransferNumberFormatter.money(transfer.amount)} · ${transfer.status.name} · ${MoneyTransferDateFormatter.displayDateTime(transfer.initiationDateTime.ifBlank { transfer.initiationDate })}")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the free width and pushes whatever actions adds to the row's
                // end; the default actions add nothing.
                Text("Code: ${transfer.pickupCode}", Modifier.weight(1f))
                actions()
            }
        }
    }
}
