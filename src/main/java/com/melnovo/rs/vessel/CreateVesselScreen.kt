package com.melnovo.rs.vessel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.VesselType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** A new carrier (container or flight): booking and tracking numbers, route and shipping date. */
@Composable
fun CreateVesselScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    var type by remember { mutableStateOf(VesselType.CONTAINER) }
    val labels = listOf(R.string.booking_number, R.string.tracking_number, R.string.origin_city, R.string.origin_country,
        R.string.destination_city, R.string.destination_country, R.string.shipping_date)
    // The shipping date starts at today.
    val fields = List(labels.size) { i -> remember { mutableStateOf(if (i == 6) SimpleDateFormat(AppDateUtils.STORAGE_PATTERN, Locale.US).format(Date()) else "") } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_title_create_carrier)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(type == VesselType.CONTAINER, { type = VesselType.CONTAINER }, { Text(stringResource(R.string.container)) })
                FilterChip(type == VesselType.AIRPLANE, { type = VesselType.AIRPLANE }, { Text(stringResource(R.string.air)) })
            }
            labels.forEachIndexed { i, label ->
                OutlinedTextField(fields[i].value, { fields[i].value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = true)
            }
            // The booking number and both countries are needed for a route.
            Button(
                onClick = {
                    val v = fields.map { it.value.trim() }
                    val newVessel = CargoVessel(UUID.randomUUID().toString().take(8).uppercase(), type, v[0], v[1], v[2], v[3], v[4], v[5], v[6], null)
                    createVesselAndNavigateBack(repository, newVessel, context, navController)
                },
                enabled = listOf(0, 3, 5).all { fields[it].value.isNotBlank() },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.btn_save)) }
        }
    }
}
