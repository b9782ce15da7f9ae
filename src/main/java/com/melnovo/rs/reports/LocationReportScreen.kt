/*
 * Builds the office activity report and shows it on screen, so the user can pick an office and a
 * period and get a PDF to share or print. The screen collects offices, activity logs and vessels
 * from two repositories. It turns the chosen period and offset into a ReportRange and passes
 * everything to buildReportData on each composition. The figures shown on screen and the PDF both
 * come from that one ReportData.
 */
package com.melnovo.rs.reports

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.melnovo.rs.CargoVessel
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.agency.AgencyActivityLog
import com.melnovo.rs.agency.AgencyLocation
import com.melnovo.rs.agency.AgentLocationAccess
import com.melnovo.rs.agency.LocationFilterHelper
import com.melnovo.rs.moneytransfer.MoneyTransferDateFormatter
import com.melnovo.rs.moneytransfer.MoneyTransferNumberFormatter
import com.melnovo.rs.moneytransfer.shareFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The office report's figures for [range]: shipments on carriers to or from the office's city (every
 * shipment without an office) created in the range, with their quoted revenue; those delivered in the
 * range; and the staff seen in the office's activity log or as deliverers in the range.
 */
internal fun buildReportData(location: AgencyLocation?, vessels: List<CargoVessel>, logs: List<AgencyActivityLog>, range: ReportRange): ReportData {
    // The range is half-open, and a null or unparsable date counts as outside it. With start 1000
    // and end 2000, a time of 1999 is inside and 2000 falls in the next range.
    fun inRange(raw: String?) = MoneyTransferDateFormatter.parse(raw)?.time?.let { it >= range.start && it < range.end } ?: false
    // With no office, every shipment of every vessel is used. Otherwise the helper gets the office
    // city as the agent's assigned city, along with the vessel's origin and destination cities.
    val shipments = vessels.flatMap { v ->
        if (location == null) v.shipments
        else LocationFilterHelper.filterShipmentsForAgent(v.shipments, AgentLocationAccess(assignedCity = location.city), v.originCity, v.destinationCity)
    }
    val created = shipments.filter { inRange(it.createdAt) }
    // A delivered shipment is counted only when its deliveredAt date falls in the range. Its
    // creation date does not matter, so it can fall outside the created list.
    val delivered = shipments.filter { it.isDelivered && inRange(it.deliveredAt) }
    // Log timestamps are compared as numbers against the same half-open bounds. Deliverer names
    // are added, and blank and repeated names are removed when the list is stored.
    val staff = logs.filter { it.timestamp >= range.start && it.timestamp < range.end }.map { it.agentName } + delivered.mapNotNull { it.deliveredBy }
    // The office label joins the non-blank parts with " · ", for example "12 · Central", or just
    // "Central" when there is no number. Revenue counts a null quotePrice as 0.
    return ReportData(
        locationName = location?.let { listOf(it.locationNumber, it.name).filter { s -> s.isNotBlank() }.joinToString(" · ") } ?: "All offices",
        periodLabel = range.label(),
        shipmentsCreatedCount = created.size,
        shipmentsCreatedRevenue = created.sumOf { it.quotePrice ?: 0.0 },
        shipmentsDelivered = delivered,
        staffNames = staff.filter { it.isNotBlank() }.distinct()
    )
}

/**
 * The office activity report: pick an office and a period, read the figures, then make the PDF,
 * share or print it. Opens on [locId] when given, else on the first office.
 */
@Composable
fun LocationReportScreen(navController: NavController, locId: String?) {
    val repository = LocalShippingRepository.current
    val agencyRepository = LocalAgencyRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val locations by agencyRepository.locations.collectAsStateWithLifecycle()
    val logs by agencyRepository.activityLogs.collectAsStateWithLifecycle()
    val vessels by repository.vessels.collectAsStateWithLifecycle()
    // The state is seeded from locId only on first composition, so a later change to locId does
    // not move the selection.
    var selectedId by remember { mutableStateOf(locId) }
    var period by remember { mutableStateOf(ReportPeriod.MONTHLY) }
    var offset by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // When the chosen id is missing or matches no office, the first office is used. With no
    // offices at all, location is null and buildReportData counts the shipments of every vessel.
    val location = locations.find { it.id == selectedId } ?: locations.firstOrNull()
    // Keyed on the office id, this fetch runs again only when the shown office changes, and the
    // previous fetch is cancelled.
    LaunchedEffect(location?.id) { location?.let { agencyRepository.fetchReportsForLocation(it.id) } }
    // The offset starts at 0 for the current period. The previous button lowers it and the next
    // button raises it.
    val range = reportRange(period, offset)
    // Logs are narrowed to the shown office before the figures are built, and the figures are
    // rebuilt on each composition.
    val data = buildReportData(location, vessels, logs.filter { it.locationId == location?.id }, range)

    Scaffold(topBar = { ReportTopBar(stringResource(R.string.nav_title_location_reports)) { navController.popBackStack() } }, containerColor = reportBackground) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                locations.forEach { FilterChip(it.id == location?.id, { selectedId = it.id }, { Text(it.name.ifBlank { it.city }) }) }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Choosing a period resets the offset to 0, and the label shows the enum name with
                // underscores as spaces, for example "ALL TIME".
                ReportPeriod.entries.forEach { FilterChip(it == period, { period = it; offset = 0 }, { Text(it.name.replace('_', ' ')) }) }
            }
            // For ALL_TIME there is no period bar, so the offset stays at the 0 it was reset to.
            if (period != ReportPeriod.ALL_TIME) {
                ReportPeriodBar(data.periodLabel, { offset-- }, { offset++ },
                    LocationReportScreenLambdas.previousPeriodIcon, LocationReportScreenLambdas.nextPeriodIcon)
            }
            Text(data.locationName, color = textPrimary)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReportKpiCard("Shipments", data.shipmentsCreatedCount.toString(), Modifier.weight(1f))
                ReportKpiCard("Revenue", MoneyTransferNumberFormatter.money(data.shipmentsCreatedRevenue), Modifier.weight(1f))
                ReportKpiCard("Delivered", data.shipmentsDelivered.size.toString(), Modifier.weight(1f))
            }
            Text("Staff: " + data.staffNames.ifEmpty { listOf("none recorded") }.joinToString(", "), color = textSecondary)
            data.shipmentsDelivered.forEach { Text("${it.id} · ${it.receiverName} · ${it.deliveredAt}", color = textSecondary) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons run the same flow and differ only in the print flag. While busy is
                // true, both are disabled.
                listOf("PDF" to false, "Print" to true).forEach { (label, print) ->
                    Button(enabled = !busy, onClick = {
                        busy = true
                        scope.launch(Dispatchers.Main) {
                            // The PDF is written off the main thread. The coroutine then resumes
                            // on the main thread, clears busy, and prints or shares the file.
                            val file = withContext(Dispatchers.IO) { ReportPdfGenerator.generateReportPdf(context, data) }
                            busy = false
                            // The file name without its extension is used as the print job name.
                            if (print) printReportPdf(context, file, file.nameWithoutExtension) else shareFile(context, file, "application/pdf")
                        }
                    }) { Text(label) }
                }
            }
            // The office id, which may be null, is passed on so the money-transfer report opens on
            // the same office.
            OutlinedButton(onClick = { navController.navigate(Screen.MoneyTransferReports.createRoute(location?.id)) }) { Text("Money-transfer report") }
        }
    }
}
