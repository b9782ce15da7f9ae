/*
 * Gives administrators a filtered view of every money transfer. matchesTransferFilters is a pure
 * check run on each transfer at every recomposition, fed the search text, status chip, period chip
 * and custom range that the screen keeps in remembered state. The custom period goes through a
 * date range dialog, and only a confirmed start date switches the period to CUSTOM. Deleting takes
 * two steps: the trash button stores the transfer in toDelete, and the confirmation dialog then
 * launches the repository delete and reports its result in a toast. A profile without the ADMIN
 * role sees only a notice page.
 */
package com.melnovo.rs.moneytransfer

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.UserRole
import com.melnovo.rs.moneytransfer.AdminAllTransfersScreenLambdas.adminOnlyBackIcon
import com.melnovo.rs.moneytransfer.AdminAllTransfersScreenLambdas.backIcon
import com.melnovo.rs.moneytransfer.AdminAllTransfersScreenLambdas.cancelText
import com.melnovo.rs.moneytransfer.AdminAllTransfersScreenLambdas.copyPickupCodeIcon
import com.melnovo.rs.moneytransfer.AdminAllTransfersScreenLambdas.periodPickerTitle
import com.melnovo.rs.moneytransfer.AdminAllTransfersScreenLambdas.searchIcon
import com.melnovo.rs.moneytransfer.AdminAllTransfersScreenLambdas.titleText

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One day in milliseconds, 86,400,000, used to make the last day of a custom range inclusive.
 */
private const val DAY_MS = 24 * 60 * 60 * 1000L

/**
 * Whether a transfer passes the admin list's filters: the search text (id, code, names, phones,
 * cities), the status, and the period its initiation date falls in. Dates are read as UTC wall
 * clock, as they are shown; the week starts on Monday. [customRange] holds the first and last picked
 * days (UTC midnights) for CUSTOM, which keeps everything until a range is picked.
 */
internal fun matchesTransferFilters(
    transfer: MoneyTransfer,
    query: String,
    status: TransferStatusFilter,
    period: TransferTimeFilter,
    customRange: Pair<Long, Long>?,
    now: Date = Date()
): Boolean {
    // Outer spaces are trimmed, so a query of only spaces counts as empty and filters nothing.
    val q = query.trim()
    val searched = listOf(transfer.transactionId, transfer.pickupCode, transfer.senderName, transfer.receiverName,
        transfer.senderPhone, transfer.receiverPhone, transfer.senderCity, transfer.receiverCity)
    // A transfer passes the search if any one of the eight fields contains the text, ignoring
    // case. For example, "lagos" matches a receiver city of "Lagos".
    if (q.isNotEmpty() && searched.none { it.contains(q, ignoreCase = true) }) return false
    // The status filter and the transfer status are separate enums compared by constant name, so a
    // status filter passes only transfers whose status constant has the same name.
    if (status != TransferStatusFilter.ALL && status.name != transfer.status.name) return false
    // These two cases return before the date is parsed, so a transfer with an unreadable date
    // still shows under all time, or under custom before a range is picked.
    if (period == TransferTimeFilter.ALL_TIME || (period == TransferTimeFilter.CUSTOM && customRange == null)) return true
    // The full date-time is used when present, otherwise the plain date. If neither parses, the
    // transfer is hidden for every other period.
    val sent = MoneyTransferDateFormatter.parse(transfer.initiationDateTime.ifBlank { transfer.initiationDate })?.time ?: return false
    // Midnight of today's UTC date, which the period cases below move back to the start of their
    // period.
    val day = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).apply {
        time = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // TODAY falls to the else branch and starts at today's midnight.
    val start = when (period) {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 counts the days since
        // Monday. On a Wednesday (4) that is 9 % 7 = 2, giving Monday's midnight. On a Sunday (1)
        // it is 6, reaching back to the Monday before.
        TransferTimeFilter.WEEK -> day.apply { add(Calendar.DAY_OF_MONTH, -((get(Calendar.DAY_OF_WEEK) + 5) % 7)) }.timeInMillis
        TransferTimeFilter.MONTH -> day.apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        TransferTimeFilter.YEAR -> day.apply { set(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        // The null range already returned true above, so the range is present here.
        TransferTimeFilter.CUSTOM -> customRange!!.first
        else -> day.timeInMillis
    }
    // Adding a day makes the last picked day count in full. Picking one day, D to D, keeps D
    // midnight up to D + 24 h. The other periods have no upper bound, so dates after now also
    // pass.
    val end = if (period == TransferTimeFilter.CUSTOM) customRange!!.second + DAY_MS else Long.MAX_VALUE
    // The range is half-open: the start is included and the end is not.
    return sent in start until end
}

/**
 * Every transfer for an admin: search, status and period filters, copy a pickup code, open one, or
 * delete it for good.
 */
@Composable
fun AdminAllTransfersScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Both flows are collected only while the lifecycle is at least started, and each new emission
    // recomposes the screen.
    val profile by repository.userProfile.collectAsStateWithLifecycle()
    val transfers by repository.moneyTransfers.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    var statusFilter by remember { mutableStateOf(TransferStatusFilter.ALL) }
    var timeFilter by remember { mutableStateOf(TransferTimeFilter.ALL_TIME) }
    // The picked range outlives switching to another period, so the custom chip keeps showing its
    // dates.
    var customRange by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    var showPeriodPicker by remember { mutableStateOf(false) }
    var toDelete by remember { mutableStateOf<MoneyTransfer?>(null) }
    val barColors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF16202F))

    // A profile without the ADMIN role gets only a notice page with a back button, and the
    // function returns before any filtering or list is built.
    if (profile.role != UserRole.ADMIN) {
        Scaffold(topBar = {
            TopAppBar(title = titleText, colors = barColors, navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = adminOnlyBackIcon) })
        }) { padding -> Text("This page is for administrators only.", Modifier.padding(padding).padding(16.dp)) }
        return
    }

    // Filters are applied again on every recomposition, then the repository's order is reversed
    // for display.
    val visible = transfers.filter { matchesTransferFilters(it, query, statusFilter, timeFilter, customRange) }.reversed()
    Scaffold(topBar = {
        TopAppBar(title = titleText, colors = barColors, navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = backIcon) })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), leadingIcon = searchIcon, label = { Text("Search code, name, phone…") }, singleLine = true)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip for each period constant, in declaration order. The when below has no
                // else branch, so a new constant needs a label here.
                TransferTimeFilter.entries.forEach { filter ->
                    val label = when (filter) {
                        TransferTimeFilter.ALL_TIME -> stringResource(R.string.filter_all_time)
                        TransferTimeFilter.TODAY -> stringResource(R.string.filter_today)
                        TransferTimeFilter.WEEK -> stringResource(R.string.filter_this_week)
                        TransferTimeFilter.MONTH -> stringResource(R.string.filter_this_month)
                        TransferTimeFilter.YEAR -> stringResource(R.string.filter_this_year)
                        // After a range is picked, the custom chip shows it as two formatted
                        // dates, otherwise a generic label.
                        TransferTimeFilter.CUSTOM -> customRange?.let { (from, to) ->
                            stringResource(R.string.filter_custom_format, "${MoneyTransferDateFormatter.formatDate(Date(from))} – ${MoneyTransferDateFormatter.formatDate(Date(to))}")
                        } ?: stringResource(R.string.filter_custom_date)
                    }
                    // Tapping the custom chip only opens the picker. The period changes to CUSTOM
                    // only when the dialog is confirmed with a start date, so cancelling keeps the
                    // earlier period.
                    FilterChip(timeFilter == filter, { if (filter == TransferTimeFilter.CUSTOM) showPeriodPicker = true else timeFilter = filter }, { Text(label) })
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Status chips are labelled with the raw constant name.
                TransferStatusFilter.entries.forEach { filter -> FilterChip(statusFilter == filter, { statusFilter = filter }, { Text(filter.name) }) }
            }
            // The count and the summed amount cover only the rows that pass the filters. The sum
            // is of the amount to pick up, without fees.
            Text("${visible.size} transfer(s) · ${MoneyTransferNumberFormatter.money(visible.sumOf { it.amount })}")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lazy list keys must be unique, so each row is keyed by its transaction id.
                items(visible, key = { it.transactionId }) { transfer ->
                    TransferRow(transfer, onClick = { navController.navigate(Screen.TransferDetail.createRoute(transfer.transactionId)) }) {
                        IconButton(onClick = {
                            clipboard.setText(AnnotatedString(transfer.pickupCode))
                            Toast.makeText(context, "Pickup code copied.", Toast.LENGTH_SHORT).show()
                        }, content = copyPickupCodeIcon)
                        // Delete only stores the transfer, which opens the confirmation dialog
                        // below.
                        IconButton(onClick = { toDelete = transfer }) { Icon(Icons.Default.Delete, contentDescription = "Delete ${transfer.pickupCode}") }
                    }
                }
            }
        }
    }

    if (showPeriodPicker) {
        // The picker state is remembered inside the if, so it is dropped when the dialog closes
        // and starts empty each time the dialog opens.
        val state = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { showPeriodPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedStartDateMillis?.let { from ->
                        customRange = from to (state.selectedEndDateMillis ?: from)
                        timeFilter = TransferTimeFilter.CUSTOM
                    }
                    showPeriodPicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showPeriodPicker = false }, content = cancelText) }
        ) { DateRangePicker(state, Modifier.weight(1f), title = periodPickerTitle) }
    }

    // The dialog shows while toDelete is set. Confirm clears it before launching, so the dialog
    // closes without waiting for the server.
    toDelete?.let { transfer ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete transfer ${MoneyTransferParityRules.displayTransactionId(transfer.transactionId)}?") },
            text = { Text("It is removed for good, on the server too.") },
            confirmButton = {
                TextButton(onClick = {
                    toDelete = null
                    scope.launch(Dispatchers.Main) {
                        // The captured transfer is used here, not toDelete, which is already null.
                        // The Boolean result picks the toast message.
                        val deleted = repository.deleteTransferPermanently(transfer.transactionId)
                        Toast.makeText(context, if (deleted) "Transfer deleted." else "The transfer could not be deleted.", Toast.LENGTH_LONG).show()
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }, content = cancelText) }
        )
    }
}
