/*
 * Builds a money-transfer report for one agency or for all of them and shows it, so the user can
 * share it as a PDF. The screen first narrows the repository's transfers to those the current user
 * may see. It then maps the chosen period and offset to a ReportRange and builds the report data
 * on each composition. The on-screen figures, the transfer list and the PDF all come from that one
 * MoneyTransferReportData.
 */
package com.melnovo.rs.reports

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.melnovo.rs.CompanySettings
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.UserRole
import com.melnovo.rs.agency.AgencyLocation
import com.melnovo.rs.moneytransfer.MoneyTransferDateFormatter
import com.melnovo.rs.moneytransfer.MoneyTransferNumberFormatter
import com.melnovo.rs.moneytransfer.MoneyTransferParityRules
import com.melnovo.rs.moneytransfer.currentAgency
import com.melnovo.rs.moneytransfer.shareFile

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The money-transfer report of [agency] (every agency when null) over [range]: the transfers sent
 * there in the range, and for a daily report also those paid out there that day. Cash received is
 * what senders paid for the sent ones that still stand; cash delivered is what receivers collected.
 */
internal fun buildMoneyTransferReportData(
    transfers: List<MoneyTransfer>,
    agency: AgencyLocation?,
    period: MoneyTransferReportPeriod,
    range: ReportRange,
    company: CompanySettings,
    locations: List<AgencyLocation>,
    generatedBy: String,
    now: Date = Date()
): MoneyTransferReportData {
    // The range is half-open, and a null or unparsable date counts as outside it, just like the
    // office report.
    fun inRange(raw: String?) = MoneyTransferDateFormatter.parse(raw)?.time?.let { it >= range.start && it < range.end } ?: false
    // A transfer counts as sent when the agency matches its sender location, or when there is no
    // agency. Its initiation date-time is used, and initiationDate is used when that is blank.
    val sent = transfers.filter { (agency == null || it.senderLocationId == agency.id) && inRange(it.initiationDateTime.ifBlank { it.initiationDate }) }
    // A transfer counts as paid out only when it is COMPLETED at the pickup location. pickupDate
    // is used only when pickupDateTime is null, not when it is blank.
    val paidOut = transfers.filter {
        it.status == TransferStatus.COMPLETED && (agency == null || it.pickupLocationId == agency.id) && inRange(it.pickupDateTime ?: it.pickupDate)
    }
    // Canceled, rejected and deleted transfers stay in the sent count and list but bring in no
    // cash.
    val standing = sent.filterNot { it.status in setOf(TransferStatus.CANCELED, TransferStatus.REJECTED, TransferStatus.DELETED) }
    // Cash in uses totalPaid when it is above 0, and otherwise amount plus fee: amount 100 with
    // fee 5 and totalPaid 0 adds 105. Only a DAILY report lists paid-out transfers. Merging by
    // transactionId keeps the sent copy and keeps ids unique when a transfer is both sent and paid
    // out that day. The cash-out total and the received count cover paid-out transfers for every
    // period.
    return MoneyTransferReportData(
        company = company,
        agency = agency,
        agencyScopeLabel = agency?.let { listOf(it.locationNumber, it.name).filter { s -> s.isNotBlank() }.joinToString(" · ") } ?: "All agencies",
        period = period,
        periodLabel = period.displayName,
        startDateLabel = range.firstDay,
        endDateLabel = range.lastDay,
        generatedBy = generatedBy,
        generatedAtLabel = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(now),
        transfers = if (period == MoneyTransferReportPeriod.DAILY) (sent + paidOut).distinctBy { it.transactionId } else sent,
        locationsById = locations.associateBy { it.id },
        cashReceivedForOutgoing = standing.sumOf { if (it.totalPaid > 0.0) it.totalPaid else it.amount + it.feeAmount },
        cashDeliveredToCustomers = paidOut.sumOf { it.amount },
        sentOperationCount = sent.size,
        receivedOperationCount = paidOut.size
    )
}

/**
 * The money-transfer report: pick a period and an agency (an agent's own transfers only), read the
 * transfers and figures, and share the PDF. Opens on [locId]'s agency when given.
 */
@Composable
fun MoneyTransferReportScreen(navController: NavController, locId: String?) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile by repository.userProfile.collectAsStateWithLifecycle()
    val allTransfers by repository.moneyTransfers.collectAsStateWithLifecycle()
    val company by repository.settings.collectAsStateWithLifecycle()
    val locations by LocalAgencyRepository.current.locations.collectAsStateWithLifecycle()
    // Only the first part of currentAgency is used. Its locationId decides visibility below.
    val (access, _) = currentAgency(profile.email)
    var agencyId by remember { mutableStateOf(locId) }
    var period by remember { mutableStateOf(MoneyTransferReportPeriod.MONTHLY) }
    var offset by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // Only the ADMIN role is treated as admin. Every other role is limited by the visibility rule
    // to what its agency's dashboard may show.
    val isAdmin = profile.role == UserRole.ADMIN
    // A user with no agency access is checked against an empty location id.
    val transfers = allTransfers.filter { MoneyTransferParityRules.isVisibleToAgencyDashboard(it, access?.locationId.orEmpty(), isAdmin) }
    // The period is mapped by name, so every MoneyTransferReportPeriod name must also exist in
    // ReportPeriod. Otherwise valueOf throws IllegalArgumentException.
    val range = reportRange(ReportPeriod.valueOf(period.name), offset)
    // An agency id that matches no location gives a null agency, so the report covers all
    // agencies. The author is the user's full name, or the email when the name is blank.
    val data = buildMoneyTransferReportData(transfers, locations.find { it.id == agencyId }, period, range, company, locations, profile.fullName.ifBlank { profile.email })

    Scaffold(topBar = { ReportTopBar("Money-transfer report") { navController.popBackStack() } }, containerColor = reportBackground) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // As on the office report, changing the period resets the offset to the
                    // current period.
                    MoneyTransferReportPeriod.entries.forEach { FilterChip(it == period, { period = it; offset = 0 }, { Text(it.displayName) }) }
                }
            }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(agencyId == null, { agencyId = null }, { Text("All agencies") })
                    locations.forEach { FilterChip(it.id == agencyId, { agencyId = it.id }, { Text(it.name.ifBlank { it.city }) }) }
                }
            }
            // The period bar is shown for every period and uses the range's own label.
            item {
                ReportPeriodBar(range.label(), { offset-- }, { offset++ },
                    MoneyTransferReportScreenLambdas.previousPeriodIcon, MoneyTransferReportScreenLambdas.nextPeriodIcon)
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ReportKpiCard("Transactions", data.transactionCount.toString(), Modifier.weight(1f))
                    ReportKpiCard("Cash in", MoneyTransferNumberFormatter.money(data.cashReceivedForOutgoing), Modifier.weight(1f))
                    ReportKpiCard("Cash out", MoneyTransferNumberFormatter.money(data.cashDeliveredToCustomers), Modifier.weight(1f))
                }
            }
            item {
                Button(enabled = !busy, onClick = {
                    busy = true
                    scope.launch(Dispatchers.Main) {
                        // The PDF is built on the IO dispatcher. busy keeps the button disabled
                        // until the file is ready and the share starts.
                        val file = withContext(Dispatchers.IO) { MoneyTransferReportPdfGenerator.generate(context, data) }
                        busy = false
                        shareFile(context, file, "application/pdf")
                    }
                }) { Text("PDF") }
            }
            // The placeholder is added as its own item only when the list is empty.
            if (data.transfers.isEmpty()) item(content = MoneyTransferReportScreenLambdas.noTransactionsItem)
            // LazyColumn keys must be unique within the list, and the DAILY merge above keeps
            // transactionId unique.
            items(data.transfers, key = { it.transactionId }) { t ->
                Text("${MoneyTransferParityRules.displayTransactionId(t.transactionId)} · ${t.senderName} → ${t.receiverName} · ${MoneyTransferNumberFormatter.money(t.amount)} · ${t.status.name}", color = textPrimary)
            }
        }
    }
}
