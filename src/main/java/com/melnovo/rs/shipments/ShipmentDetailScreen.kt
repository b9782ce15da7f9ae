/*
 * Shows and edits one shipment, found by id among all customers' shipments in the repository flow,
 * and redraws whenever customers or vessels change. Some edits call the repository directly.
 * Others go through small action objects whose run is launched on Main, such as
 * TogglePosStatusToast, SaveQuoteAndToast, ConfirmReceiverUpdate, DeleteShipmentAndNavigate and
 * SelectVesselAction. The screen itself keeps only which dialog is open and whether a delete is
 * running. Other screens are reached by route: tracking, items, invoice and delivery confirmation.
 */
package com.melnovo.rs.shipments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.R
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.Screen
import com.melnovo.rs.Shipment
import com.melnovo.rs.VesselType
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One shipment: receiver, carrier, quote and payments, POS flag, its items and delivery, and
 * delete.
 */
@Composable
fun ShipmentDetailScreen(navController: NavController, shipmentId: String) {
    val repository = LocalShippingRepository.current
    val customers by repository.customers.collectAsStateWithLifecycle()
    val vessels by repository.vessels.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The first match in customer order is used.
    val shipment = customers.flatMap { it.shipments }.find { it.id == shipmentId }
    val showReceiverModal = remember { mutableStateOf(false) }
    val showVesselModal = remember { mutableStateOf(false) }
    // isDeleting disables both the top-bar delete icon and the dialog's confirm button, so a
    // second tap cannot start another delete while one is running.
    val isDeleting = remember { mutableStateOf(false) }
    // The delete flags are passed whole to DeleteShipmentAndNavigate, which gets the MutableState
    // objects rather than their values.
    val showDeleteConfirmation = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(shipmentId) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } },
                actions = {
                    if (shipment != null) IconButton(onClick = { showDeleteConfirmation.value = true }, enabled = !isDeleting.value) {
                        Icon(Icons.Default.Delete, stringResource(R.string.action_delete))
                    }
                }
            )
        }
    ) { padding ->
        // A shipment just created may not be stored yet; the screen fills in once it is.
        if (shipment == null) {
            Text(stringResource(R.string.unknown_shipment), Modifier.padding(padding).padding(16.dp))
            // Returning here skips the body and the dialogs until the shipment appears.
            return@Scaffold
        }
        // If the vessel is not in the list, the card below falls back to the raw vessel id.
        val vessel = vessels.find { it.id == shipment.vesselId }
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.receiver_colon), style = MaterialTheme.typography.labelMedium)
                    Text(shipment.receiverName)
                    Text(shipment.receiverAddress)
                    Text(shipment.receiverPhone)
                    TextButton(onClick = { showReceiverModal.value = true }) { Text(stringResource(R.string.action_edit)) }
                }
            }
            // The whole card opens tracking for shipment.vesselId, even when no matching vessel
            // was found.
            Card(Modifier.fillMaxWidth().clickable { navController.navigate(Screen.TrackingDetail.createRoute(shipment.vesselId)) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(vessel?.let { vesselLabel(it) } ?: shipment.vesselId)
                    TextButton(onClick = { showVesselModal.value = true }) { Text(stringResource(R.string.available_carriers)) }
                }
            }
            // The block gets the shipment as found in this composition and is drawn again when the
            // repository's copy changes.
            QuoteAndPaymentBlock(repository, shipment)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.send_to_pos), Modifier.weight(1f))
                // The switch shows only the stored flag. The new value goes to
                // TogglePosStatusToast, so the switch moves once the repository's shipment
                // changes.
                Switch(checked = shipment.sentToPos, onCheckedChange = { checked -> scope.launch(Dispatchers.Main) { TogglePosStatusToast(repository, shipment, checked, context).run() } })
            }
            OutlinedButton(onClick = { navController.navigate(Screen.ItemsList.createRoute(shipment.id)) }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.nav_title_shipment_items) + " (${shipment.items.size})")
            }
            // The route is built by hand to match the invoice screen's pattern, with
            // mode=shipment.
            OutlinedButton(onClick = { navController.navigate("invoice_create/${shipment.customerId}/${shipment.id}?mode=shipment") }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.tax_invoice_caps))
            }
            // Hidden once the shipment is delivered.
            if (!shipment.isDelivered) OutlinedButton(onClick = { navController.navigate(Screen.DeliveryConfirmation.createRoute(shipment.id)) }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.nav_title_delivery_confirm))
            }
        }

        if (showReceiverModal.value) ReceiverUpdateModal(repository, shipment) { showReceiverModal.value = false }
        // Only vessels with no delivery date are offered; a null selection just closes the dialog.
        if (showVesselModal.value) VesselSelectionModal(
            vessels.filter { it.deliveryDate == null },
            onVesselSelected = { selected ->
                if (selected != null) repository.updateShipmentVessel(shipment.id, selected.id)
                showVesselModal.value = false
            },
            onDismiss = { showVesselModal.value = false }
        )
        // The dialog stays composed while showDeleteConfirmation is true; confirm sets isDeleting
        // before launching, so the button is disabled at the next frame.
        if (showDeleteConfirmation.value) AlertDialog(
            onDismissRequest = { showDeleteConfirmation.value = false },
            text = { Text(stringResource(R.string.confirm_delete_format, shipment.id)) },
            confirmButton = {
                Button(onClick = {
                    isDeleting.value = true
                    scope.launch(Dispatchers.Main) { DeleteShipmentAndNavigate(repository, shipment, context, navController, isDeleting, showDeleteConfirmation).run() }
                }, enabled = !isDeleting.value) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmation.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/** The quote (saved with SaveQuoteAndToast), what was paid and what remains, and the payments. */
@Composable
fun QuoteAndPaymentBlock(repository: ShippingRepository, shipment: Shipment) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userProfile by repository.userProfile.collectAsStateWithLifecycle()
    // Keyed on shipment.id, so typed text survives recomposition and resets only for another
    // shipment. A zero or missing quote starts empty; 1250.5 starts as "1,250.50".
    val quoteText = remember(shipment.id) { mutableStateOf(shipment.quotePrice?.takeIf { it > 0 }?.let { formatAmount(it) } ?: "") }
    // Not keyed, so a half-typed payment stays while the screen is composed.
    val paymentText = remember { mutableStateOf("") }
    // The items subtotal is handed to SaveQuoteAndToast. For example, 3 items at 10.0 plus 1 at
    // 5.0 give 35.0.
    val itemsSubtotal = shipment.items.sumOf { it.presetPrice * it.quantity }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(quoteText.value, { quoteText.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.quote_label)) },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                TextButton(onClick = { scope.launch(Dispatchers.Main) { SaveQuoteAndToast(repository, shipment, itemsSubtotal, context, quoteText).run() } }) { Text(stringResource(R.string.btn_save)) }
            }
            // Paid and remaining amounts come from the shipment as stored; nothing is computed
            // here.
            Text(stringResource(R.string.total_paid_caps) + " " + formatAmount(shipment.amountPaid))
            Text(stringResource(R.string.remaining_balance_label) + " " + formatAmount(shipment.amountRemaining))
            if (shipment.isPaidInFull) Text(stringResource(R.string.paid_in_full_caps), color = MaterialTheme.colorScheme.primary)
            shipment.paymentHistory.forEach { payment ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each payment shows its date, amount and who recorded it.
                    Text("${payment.date} · ${formatAmount(payment.amount)} · ${payment.recordedBy}", Modifier.weight(1f))
                    // Deletes by transactionId.
                    IconButton(onClick = { scope.launch(Dispatchers.Main) { repository.deletePayment(shipment.id, payment.transactionId) } }) {
                        Icon(Icons.Default.Delete, stringResource(R.string.action_delete))
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(paymentText.value, { paymentText.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.amount_caps)) },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                // Commas are stripped, so "1,250.50" parses as 1250.5; any other unparseable text
                // gives null.
                val amount = paymentText.value.replace(",", "").toDoubleOrNull()
                // The button is enabled only for a positive parsed amount, which is what the !!
                // relies on. recordedBy falls back to the email when the full name is blank, and
                // the field is cleared after adding.
                TextButton(onClick = {
                    repository.addPaymentToShipment(shipment.id, amount!!, userProfile.fullName.ifBlank { userProfile.email })
                    paymentText.value = ""
                }, enabled = amount != null && amount > 0) { Text(stringResource(R.string.add_payment)) }
            }
        }
    }
}

/** Edits the receiver's name and address; ConfirmReceiverUpdate saves them. */
@Composable
fun ReceiverUpdateModal(repository: ShippingRepository, shipment: Shipment, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Unkeyed remember takes the shipment's values when the dialog first composes; since the
    // dialog leaves composition when it closes, each opening starts from the current values.
    val receiverName = remember { mutableStateOf(shipment.receiverName) }
    val receiverAddress = remember { mutableStateOf(shipment.receiverAddress) }
    // Save launches ConfirmReceiverUpdate on Main with the two field states and onDismiss; Cancel
    // only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(receiverName.value, { receiverName.value = it }, label = { Text(stringResource(R.string.receiver_name_optional)) })
                OutlinedTextField(receiverAddress.value, { receiverAddress.value = it }, label = { Text(stringResource(R.string.receiver_full_address_optional)) })
            }
        },
        confirmButton = { Button(onClick = { scope.launch(Dispatchers.Main) { ConfirmReceiverUpdate(repository, shipment, onDismiss, receiverName, receiverAddress).run() } }) { Text(stringResource(R.string.btn_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** Lists [vessels]; a tap hands the vessel to [onVesselSelected] through SelectVesselAction. */
@Composable
fun VesselSelectionModal(vessels: List<CargoVessel>, onVesselSelected: (CargoVessel?) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.available_carriers)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A SelectVesselAction is built for each row, so a tap hands that row's vessel to
                // onVesselSelected.
                vessels.forEach { vessel -> Text(vesselLabel(vessel), Modifier.fillMaxWidth().clickable(onClick = SelectVesselAction(onVesselSelected, vessel)).padding(12.dp)) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/**
 * Any vessel type other than CONTAINER is labelled with the air string.
 */
@Composable
private fun vesselLabel(vessel: CargoVessel) = stringResource(R.string.vessel_label_format,
    stringResource(if (vessel.type == VesselType.CONTAINER) R.string.container else R.string.air), vessel.id, vessel.destinationCountry)

/** Two decimals with thousands separators, e.g. 1250.5 gives "1,250.50". */
fun formatAmount(amount: Double): String = String.format(Locale.US, "%,.2f", amount)
