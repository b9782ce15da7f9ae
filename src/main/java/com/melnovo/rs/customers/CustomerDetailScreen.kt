/*
 * Shows one customer, looked up by id in the repository's live customer list, with edit and delete
 * actions gated by access levels. It also lists the customer's shipments and the undelivered
 * carriers a new shipment can go on. The edit action copies the customer into four local field
 * states and switches to CustomerFields, and saving writes a copy back with updateCustomer. Each
 * carrier row offers tracking, a full shipment entry screen, or a quick shipment built from the
 * customer's own data. Deletion goes through a confirmation dialog and leaves the screen only when
 * the repository reports success.
 */
package com.melnovo.rs.customers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.Shipment
import com.melnovo.rs.VesselType
import com.melnovo.rs.control.AccessControl
import com.melnovo.rs.shipments.createShipmentAndNavigate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One customer: details (edit, delete), its shipments, and the carriers still open for a new
 * shipment (full entry form, quick create, tracking) with a button for a new carrier.
 */
@Composable
fun CustomerDetailScreen(navController: NavController, customerId: String) {
    val repository = LocalShippingRepository.current
    val customers by repository.customers.collectAsStateWithLifecycle()
    val vessels by repository.vessels.collectAsStateWithLifecycle()
    val userProfile by repository.userProfile.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is null while the id is absent from the collected list, for instance after the customer
    // is deleted. The title, the actions and the dialog all check for that.
    val customer = customers.find { it.id == customerId }
    // The edit and delete icons appear only when the respective access level equals GRANTED; any
    // other level hides them.
    val editAccess = AccessControl.observeAccess(userProfile.role, AppPermission.EDIT_CUSTOMERS, userProfile.email)
    val deleteAccess = AccessControl.observeAccess(userProfile.role, AppPermission.DELETE_CUSTOMERS, userProfile.email)
    // These are edit buffers in the same name, email, phone, address order as CustomerFields. They
    // stay empty until the edit icon fills them from the current customer.
    val fields = List(4) { remember { mutableStateOf("") } }
    var isEditing by remember { mutableStateOf(false) }
    var showDeleteConfirmation by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(customer?.name ?: stringResource(R.string.nav_title_customer_detail)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } },
                actions = {
                    if (customer != null && editAccess == AccessLevel.GRANTED) IconButton(onClick = {
                        listOf(customer.name, customer.email, customer.phone, customer.address).forEachIndexed { i, v -> fields[i].value = v }
                        isEditing = true
                    }) { Icon(Icons.Default.Edit, stringResource(R.string.action_edit)) }
                    if (customer != null && deleteAccess == AccessLevel.GRANTED) IconButton(onClick = { showDeleteConfirmation = true }) {
                        Icon(Icons.Default.Delete, stringResource(R.string.action_delete))
                    }
                }
            )
        }
    ) { padding ->
        if (customer == null) {
            Text(stringResource(R.string.no_customers_found), Modifier.padding(padding).padding(16.dp))
            // Ends the content lambda early, so everything below can use customer as non-null.
            return@Scaffold
        }
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isEditing) {
                CustomerFields(fields)
                // copy keeps the id and every other property, replacing only the four trimmed
                // fields. The name must be non-blank, as on the create screen, and saving returns
                // to the read-only view.
                Button(onClick = {
                    val (name, email, phone, address) = fields.map { it.value.trim() }
                    repository.updateCustomer(customer.copy(name = name, email = email, phone = phone, address = address))
                    isEditing = false
                }, enabled = fields[0].value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.btn_save)) }
            } else {
                Text(customer.email)
                Text(customer.phone)
                Text(customer.address)
            }

            Text(stringResource(R.string.customer_shipments), style = MaterialTheme.typography.titleMedium)
            // Each card shows id, receiver name and item count, e.g. "SHP1 · Receiver · 3" for
            // three items, and opens that shipment's details.
            customer.shipments.forEach { shipment ->
                Card(Modifier.fillMaxWidth().clickable { navController.navigate(Screen.ShipmentDetail.createRoute(shipment.id)) }) {
                    Text("${shipment.id} · ${shipment.receiverName} · ${shipment.items.size}", Modifier.padding(12.dp))
                }
            }

            Text(stringResource(R.string.available_carriers), style = MaterialTheme.typography.titleMedium)
            // Only carriers whose deliveryDate is still null are offered, newest shippingDate
            // first.
            vessels.filter { it.deliveryDate == null }.sortedByDescending { it.shippingDate }.forEach { vessel ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The label format gets the localized type, the carrier id and its
                        // destination country. CONTAINER gives the container string and every
                        // other type gives the air string.
                        Text(
                            context.getString(R.string.vessel_label_format,
                                context.getString(if (vessel.type == VesselType.CONTAINER) R.string.container else R.string.air), vessel.id, vessel.destinationCountry),
                            Modifier.weight(1f)
                        )
                        IconButton(onClick = { navController.navigate(Screen.TrackingDetail.createRoute(vessel.id)) }) {
                            Icon(Icons.Default.LocationOn, stringResource(R.string.nav_title_tracking_detail))
                        }
                        // Details opens the full entry form for this customer and carrier pair,
                        // while quick shipment next to it creates one at once.
                        TextButton(onClick = { navController.navigate(Screen.ShipmentDetailsEntry.createRoute(customer.id, vessel.id)) }) { Text(stringResource(R.string.details)) }
                        // The quick id is "SHP" followed by the Int hash of a random UUID, which
                        // can be negative, e.g. "SHP-1520384711". The shipment is prefilled with
                        // the customer's name, address and phone and created in a coroutine tied
                        // to this screen's composition.
                        TextButton(onClick = {
                            val shipmentId = "SHP" + UUID.randomUUID().hashCode()
                            val newShipment = Shipment(shipmentId, vessel.id, customer.id, customer.name, customer.address, customer.phone)
                            scope.launch(Dispatchers.Main) { createShipmentAndNavigate(repository, customer.id, newShipment, context, shipmentId, vessel, navController) }
                        }) { Text(stringResource(R.string.quick_shipment)) }
                    }
                }
            }
            // Opens carrier creation. A carrier without a delivery date appears in the list above
            // once the vessels flow includes it.
            OutlinedButton(onClick = { navController.navigate(Screen.CreateVessel.route) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.nav_title_create_carrier)) }
        }
    }

    // Drawn outside the Scaffold so it overlays the whole screen; the customer check also hides it
    // if the customer disappears. Confirming hides the dialog first, then awaits deleteCustomer
    // and pops back only when it returns true, so a false result leaves the user on this screen.
    if (showDeleteConfirmation && customer != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmation = false },
            text = { Text(stringResource(R.string.confirm_delete_format, customer.name)) },
            confirmButton = {
                Button(onClick = {
                    showDeleteConfirmation = false
                    scope.launch(Dispatchers.Main) { if (repository.deleteCustomer(customer.id)) navController.popBackStack() }
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmation = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}
