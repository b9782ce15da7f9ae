package com.melnovo.rs.vessel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.LiveTrackingStatus
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.control.AccessControl
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * A carrier's tracking: its number (set here), the events from the server (an admin's refresh
 * asks the tracking API first), the route map, and deleting the carrier.
 */
@Composable
fun TrackingDetailScreen(navController: NavController, vesselId: String) {
    val repository = LocalShippingRepository.current
    val vessels by repository.vessels.collectAsStateWithLifecycle()
    val userProfile by repository.userProfile.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vessel = vessels.find { it.id == vesselId }
    val trackingStatus = remember { mutableStateOf<LiveTrackingStatus>(LiveTrackingStatus.Idle) }
    val activeTrackingNumber = remember(vessel?.trackingNumber) { mutableStateOf(vessel?.trackingNumber.orEmpty()) }
    val trackingInput = remember(vessel?.trackingNumber) { mutableStateOf(vessel?.trackingNumber.orEmpty()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val mapPoints = remember { mutableStateOf<List<MapPoint>>(emptyList()) }
    val isMapLoading = remember { mutableStateOf(false) }
    val hasMapError = remember { mutableStateOf(false) }
    val isDeleting = remember { mutableStateOf(false) }
    val showDeleteConfirmation = remember { mutableStateOf(false) }
    val isAdmin = AccessControl.observeAccess(userProfile.role, AppPermission.CONFIG_LIVE_TRACKING, userProfile.email) == AccessLevel.GRANTED
    val canDelete = AccessControl.observeAccess(userProfile.role, AppPermission.DELETE_VESSEL, userProfile.email) == AccessLevel.GRANTED

    val fetchTrackingData: (String, Boolean) -> Unit = { trackingNum, forceRefresh ->
        vessel?.let { v -> scope.launch { loadTrackingData(forceRefresh, trackingNum, trackingStatus, repository, userProfile.role, userProfile.email, v, context) } }
    }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { initAccessControl(context) } }
    LaunchedEffect(activeTrackingNumber.value, vessel != null) {
        if (activeTrackingNumber.value.isNotBlank()) fetchTrackingData(activeTrackingNumber.value, false)
    }
    LaunchedEffect(trackingStatus.value) {
        val status = trackingStatus.value
        if (status !is LiveTrackingStatus.Success) return@LaunchedEffect
        val cached = TrackingCache.getMapPoints(activeTrackingNumber.value)
        if (cached != null) mapPoints.value = cached
        else withContext(Dispatchers.IO) { updateVesselRouteMap(context, status, activeTrackingNumber.value, isMapLoading, mapPoints, hasMapError) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(vessel?.bookingNumber ?: stringResource(R.string.nav_title_tracking_detail)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } },
                actions = {
                    if (isAdmin) IconButton(onClick = { isRefreshing.value = true; refreshActiveTracking(fetchTrackingData, context, activeTrackingNumber, isRefreshing) }) {
                        Icon(Icons.Default.Refresh, stringResource(R.string.refresh_tracking))
                    }
                    if (vessel != null && canDelete) IconButton(onClick = { showDeleteConfirmation.value = true }, enabled = !isDeleting.value) {
                        Icon(Icons.Default.Delete, stringResource(R.string.action_delete))
                    }
                }
            )
        }
    ) { padding ->
        if (vessel == null) {
            Text(stringResource(R.string.unknown), Modifier.padding(padding).padding(16.dp))
            return@Scaffold
        }
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.route_origin_to_destination, "${vessel.originCity}, ${vessel.originCountry}", "${vessel.destinationCity}, ${vessel.destinationCountry}"))
            Text(vessel.shippingDate)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(trackingInput.value, { trackingInput.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.tracking_number)) }, singleLine = true)
                TextButton(onClick = {
                    val trimmed = trackingInput.value.trim()
                    saveTrackingNumber(repository, vessel, trimmed)
                    activeTrackingNumber.value = trimmed
                }, enabled = trackingInput.value.isNotBlank()) { Text(stringResource(R.string.btn_save)) }
            }
            if (isAdmin) TextButton(onClick = {
                scope.launch {
                    repository.syncAllActiveTrackings()
                    // The server holds the synced events now: read them past the cached status and route.
                    TrackingCache.clear()
                    if (activeTrackingNumber.value.isNotBlank()) fetchTrackingData(activeTrackingNumber.value, false)
                }
            }) { Text(stringResource(R.string.sync_all_tracking)) }
            when (val status = trackingStatus.value) {
                is LiveTrackingStatus.Loading -> CircularProgressIndicator()
                is LiveTrackingStatus.Error -> Text(status.message, color = MaterialTheme.colorScheme.error)
                is LiveTrackingStatus.Success -> {
                    Text(status.containerNumber, style = MaterialTheme.typography.titleMedium)
                    if (mapPoints.value.isNotEmpty()) RouteMap(mapPoints.value)
                    status.events.forEach { event ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp)) {
                                Text(event.date, style = MaterialTheme.typography.labelMedium)
                                Text(event.location, style = MaterialTheme.typography.titleSmall)
                                Text(event.description)
                            }
                        }
                    }
                }
                LiveTrackingStatus.Idle -> Text(stringResource(R.string.no_tracking_to_refresh))
            }
        }
    }

    if (showDeleteConfirmation.value && vessel != null) AlertDialog(
        onDismissRequest = { showDeleteConfirmation.value = false },
        text = { Text(stringResource(R.string.confirm_delete_format, vessel.bookingNumber)) },
        confirmButton = {
            Button(onClick = {
                isDeleting.value = true
                scope.launch(Dispatchers.Main) { deleteVesselAndNavigate(repository, vessel, context, navController, isDeleting, showDeleteConfirmation) }
            }, enabled = !isDeleting.value) { Text(stringResource(R.string.action_delete)) }
        },
        dismissButton = { TextButton(onClick = { showDeleteConfirmation.value = false }) { Text(stringResource(R.string.cancel)) } }
    )
}

/** osmdroid's map with a marker per point and the route through the stops (the current position is a marker only). */
@Composable
private fun RouteMap(points: List<MapPoint>) {
    AndroidView(
        factory = { ctx ->
            Configuration.getInstance().userAgentValue = ctx.packageName
            MapView(ctx).apply { setTileSource(TileSourceFactory.MAPNIK); setMultiTouchControls(true) }
        },
        update = { map ->
            map.overlays.clear()
            val geoPoints = points.map { GeoPoint(it.lat, it.lon) }
            map.overlays.add(Polyline(map).apply { setPoints(points.filterNot { it.isCurrent }.map { GeoPoint(it.lat, it.lon) }) })
            points.forEach { p -> map.overlays.add(Marker(map).apply { position = GeoPoint(p.lat, p.lon); title = p.title }) }
            map.controller.setZoom(3.0)
            map.controller.setCenter(geoPoints.firstOrNull { p -> points.any { it.isCurrent && it.lat == p.latitude } } ?: geoPoints.first())
            map.invalidate()
        },
        modifier = Modifier.fillMaxWidth().height(260.dp)
    )
}

/**
 * Reads a tracking event's date: "dd-MM-yyyy" or "yyyy-MM-dd", with or without a time, and the
 * API's "yyyy-MM-dd'T'HH:mm:ss"; an "EST:" prefix is skipped. Null when none of them fits.
 */
fun parseTrackingDate(raw: String): Long? {
    val text = raw.removePrefix("EST:").trim()
    return listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm", "dd-MM-yyyy")
        .firstNotNullOfOrNull { pattern ->
            val position = ParsePosition(0)
            SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text, position)?.takeIf { position.index == text.length }?.time
        }
}

/** Spells out two-letter country codes for the geocoder, e.g. "Kinshasa, CD" gives "Kinshasa, Congo - Kinshasa". */
fun String.expandLocationForGeocoding(): String = split(",").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ") { part ->
    if (part.length == 2 && part.all { it.isLetter() }) Locale("", part.uppercase()).getDisplayCountry(Locale.US).ifBlank { part } else part
}

/**
 * Points from this one to [end] in [steps] equal steps, going the shorter way round the globe (across
 * the date line when that is shorter).
 */
fun GeoPoint.getSmartPathSegments(end: GeoPoint, steps: Int = 20): List<GeoPoint> {
    var dLon = end.longitude - longitude
    if (dLon > 180) dLon -= 360 else if (dLon < -180) dLon += 360
    return (0..steps).map { i ->
        val f = i.toDouble() / steps
        var lon = longitude + dLon * f
        if (lon > 180) lon -= 360 else if (lon < -180) lon += 360
        GeoPoint(latitude + (end.latitude - latitude) * f, lon)
    }
}

/** The point at [fraction] (0 to 1) of the path's length. */
fun List<GeoPoint>.interpolateAlongPath(fraction: Double): GeoPoint {
    val lengths = zipWithNext { a, b -> a.distanceToAsDouble(b) }
    var remaining = lengths.sum() * fraction.coerceIn(0.0, 1.0)
    lengths.forEachIndexed { i, length ->
        if (remaining <= length && length > 0) {
            val f = remaining / length
            return GeoPoint(this[i].latitude + (this[i + 1].latitude - this[i].latitude) * f, this[i].longitude + (this[i + 1].longitude - this[i].longitude) * f)
        }
        remaining -= length
    }
    return last()
}
