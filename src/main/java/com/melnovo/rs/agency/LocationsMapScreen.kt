/*
 * Shows the agency's offices as osmdroid markers and as a searchable list, and opens a bottom
 * sheet for whichever office is picked from either. Repository flows are collected as Compose
 * state, so the list, the markers and an open sheet recompose whenever offices, agent accesses,
 * activity logs, employees or the profile change. One filtered list feeds both the map and the
 * list. Both set the same selected state, and a non-null selection is what composes the sheet and
 * starts its data fetch.
 */
package com.melnovo.rs.agency

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.pullToRefreshAll
import com.melnovo.rs.agency.LocationsMapScreenLambdas as Lambdas
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * These colours are shared with the agency lambda objects, which use them for the header, the
 * bottom inset fill, text, icons and the drag handle.
 */
internal val HeaderColor = Color(0xFF0E0E66)
internal val AccentColor = Color(0xFF00C853)
internal val TextPrimary = Color(0xFFFFFFFF)
internal val TextSecondary = Color(0xFFB0B0B0)
internal val OutlineColor = Color(0xFF3A4A63)

// The shared lambdas of the agency screens' lambda objects, typed as the composable slots they fill.
@Suppress("UNCHECKED_CAST")
internal fun slot(lambda: (Composer, Int) -> Any?) = lambda as @Composable () -> Unit
/**
 * Passes the three-argument RowScope form through asSlot, which yields a value that fits a
 * Button's RowScope content slot.
 */
@Suppress("UNCHECKED_CAST")
internal fun rowSlot(lambda: (RowScope, Composer, Int) -> Unit) = asSlot<@Composable RowScope.() -> Unit>(lambda)
/** A cast without Kotlin's arity check, which takes a ComposableLambda (every FunctionN at once) for a Function2; so the RowScope blocks are not wrapped in a second one either. */
@Suppress("UNCHECKED_CAST")
internal fun <T> asSlot(lambda: Any): T = lambda as T

/** Offices on a map and in a list: search, and per office edit, delete, reports, agents and its activity log. */
@Composable
fun LocationsMapScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val agencyRepository = LocalAgencyRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val locations by agencyRepository.locations.collectAsStateWithLifecycle()
    val accesses by agencyRepository.agentAccesses.collectAsStateWithLifecycle()
    val logs by agencyRepository.activityLogs.collectAsStateWithLifecycle()
    val employees by repository.employees.collectAsStateWithLifecycle()
    val profile by repository.userProfile.collectAsStateWithLifecycle()
    // The query is kept with rememberSaveable and survives activity recreation, while the
    // selection lives only in remember and is lost then, which closes the sheet.
    var query by rememberSaveable { mutableStateOf("") }
    var selected by remember { mutableStateOf<AgencyLocation?>(null) }
    // This is kept as the MutableState itself rather than a delegated value, because
    // pullToRefreshAll receives the state object.
    val isRefreshing = remember { mutableStateOf(false) }
    // An empty or all-space query trims to "", and every string contains "", so all offices pass.
    // Otherwise an office passes when any of the four fields contains the trimmed text, ignoring
    // case, so " lyon " matches a city of "Lyon".
    val filtered = locations.filter { loc ->
        listOf(loc.name, loc.city, loc.country, loc.fullAddress).any { it.contains(query.trim(), ignoreCase = true) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = slot(Lambdas.officesTitle),
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = slot(Lambdas.backIcon)) },
                actions = { IconButton(onClick = { navController.navigate(Screen.CreateLocation.createRoute()) }, content = slot(Lambdas.addLocationIcon)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = HeaderColor)
            )
        },
        bottomBar = slot(Lambdas.navigationBarFill)
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = { scope.launch { pullToRefreshAll(repository, agencyRepository, context, isRefreshing) } },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // The search field and the map are the first two lazy items, so they scroll off with
            // the office rows rather than staying pinned.
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    // The trailing icon appears only while the query has text; tapping it empties
                    // the query, which removes the icon again.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = slot(Lambdas.searchPlaceholder),
                        leadingIcon = slot(Lambdas.searchIcon),
                        trailingIcon = if (query.isEmpty()) null else { { IconButton(onClick = { query = "" }, content = slot(Lambdas.clearSearchIcon)) } },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(12.dp)
                    )
                }
                // The markers come from the same filtered list, so a search also narrows the map;
                // a marker tap selects its office just as a row tap does.
                item { OfficesMap(filtered) { selected = it } }
                // Rows are keyed by office id, so ids must be unique among the filtered offices,
                // because LazyColumn does not accept two items with the same key.
                items(filtered, key = { it.id }) { loc ->
                    ListItem(
                        headlineContent = { Text(loc.name, fontWeight = FontWeight.Bold) },
                        supportingContent = { Text(listOf(loc.city, loc.country).filter { it.isNotBlank() }.joinToString(", ")) },
                        modifier = Modifier.clickable { selected = loc }
                    )
                }
            }
        }
    }

    // With nothing selected the function returns here, so neither the effect nor the sheet is
    // composed; setting selected back to null is what removes both.
    val loc = selected ?: return
    // Restarts when another office is selected or when the access list changes, for example after
    // an assignment, and fetches that office's reports again. Employees are fetched only while the
    // collected list is still empty.
    LaunchedEffect(loc.id, accesses) {
        agencyRepository.fetchReportsForLocation(loc.id)
        if (employees.isEmpty()) repository.fetchAllEmployees()
    }
    // skipPartiallyExpanded opens the sheet straight to full height. Dismissing it by swipe or
    // scrim clears the selection, as the close button does.
    ModalBottomSheet(onDismissRequest = { selected = null }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), dragHandle = slot(Lambdas.sheetDragHandle)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(loc.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { selected = null }, content = slot(Lambdas.closeSheetIcon))
            }
            Text(loc.fullAddress)
            // Only non-blank manager and hours fields are joined, so a manager name "M" and email
            // "m@x" with a blank phone and blank hours give "M · m@x".
            Text(listOf(loc.managerName, loc.managerPhone, loc.managerEmail, loc.hoursOfOperation).filter { it.isNotBlank() }.joinToString(" · "))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the same CreateLocation route as the top bar's add action, but with this
                // office's id.
                Button(onClick = { navController.navigate(Screen.CreateLocation.createRoute(loc.id)) }, content = rowSlot(Lambdas.editButtonContent))
                // On success, closing the sheet and the success toast are handed to
                // afterDeleteLocation and afterDeleteLocationDone; on failure, the message passed
                // to onError is shown as a toast.
                Button(onClick = {
                    agencyRepository.deleteLocation(loc.id, onSuccess = {
                        afterDeleteLocation { selected = null }
                        afterDeleteLocationDone { Toast.makeText(context, R.string.toast_deleted_successfully, Toast.LENGTH_SHORT).show() }
                    }, onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() })
                }, content = rowSlot(Lambdas.deleteButtonContent))
            }
            Button(onClick = { navController.navigate(Screen.LocationReports.createRoute(loc.id)) }, content = rowSlot(Lambdas.reportsButtonContent))
            HorizontalDivider()
            Text(stringResource(R.string.label_assigned_agents), fontWeight = FontWeight.Bold)
            // The assigned agents are the accesses recorded for this office; a null email shows as
            // an empty line.
            val assigned = accesses.filter { it.locationId == loc.id }
            assigned.forEach { Text(it.userEmail.orEmpty()) }
            // Staff not yet assigned here; a tap assigns them to this office (its city scopes what they see).
            employees.filter { e -> assigned.none { it.userEmail.equals(e.email, ignoreCase = true) } }.forEach { e ->
                TextButton(onClick = {
                    agencyRepository.logActivity(AgencyActivityLog(locationId = loc.id, actionType = "AGENT_ASSIGNED",
                        description = context.getString(R.string.log_agent_assigned, e.fullName.trim(), loc.name),
                        agentName = profile.fullName, agentEmail = profile.email, referenceId = e.id))
                    agencyRepository.assignAgentAccess(AgentLocationAccess(userEmail = e.email, locationId = loc.id, userId = e.id,
                        locationName = loc.name, assignedCity = loc.city))
                }) { Text(stringResource(R.string.action_assign_agent, e.fullName.trim())) }
            }
            HorizontalDivider()
            Text(stringResource(R.string.label_activity_log), fontWeight = FontWeight.Bold)
            // This office's log entries are ordered by the ActivityLogTimestampDescending
            // comparator, and each is shown as its description followed by the agent name in
            // brackets.
            logs.filter { it.locationId == loc.id }.sortedWith(ActivityLogTimestampDescending()).forEach { Text("${it.description} (${it.agentName})") }
        }
    }
}

/** The offices that have coordinates, as markers on an osmdroid map; a marker's tap selects its office. */
@Composable
private fun OfficesMap(offices: List<AgencyLocation>, onSelect: (AgencyLocation) -> Unit) {
    // The factory runs once per view: it sets osmdroid's user agent to the app's package name
    // before the MapView is built, enables pinch zoom and starts at zoom 3. The update block runs
    // again when offices change, removing every overlay and adding back one marker per office,
    // then redrawing.
    AndroidView(
        factory = { ctx ->
            Configuration.getInstance().userAgentValue = ctx.packageName
            MapView(ctx).apply { setMultiTouchControls(true); controller.setZoom(3.0) }
        },
        update = { map ->
            map.overlays.clear()
            offices.filter { it.latitude != 0.0 || it.longitude != 0.0 }.forEach { office ->
                map.overlays.add(Marker(map).apply {
                    // An office at exactly 0.0, 0.0 is treated as having no coordinates and gets
                    // no marker, while one with only a zero latitude, such as 0.0, 2.35, still
                    // gets one.
                    position = GeoPoint(office.latitude, office.longitude)
                    title = office.name
                    setOnMarkerClickListener { _, _ -> onSelect(office); true }
                })
            }
            map.invalidate()
        },
        modifier = Modifier.fillMaxWidth().height(240.dp)
    )
}
