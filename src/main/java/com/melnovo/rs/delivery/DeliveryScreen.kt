/*
 * Two delivery screens: a searchable list of every undelivered shipment across all customers, and
 * a confirmation screen for one shipment. Confirmation needs two photos, a drawn signature and
 * every item accounted for before completeDelivery runs. An item counts as accounted for when it
 * is scanned, approved as missing by a manager, or already lost or stolen. Missing-item requests
 * go through the repository and are tracked in a local pending list. A Firestore snapshot listener
 * on missing_requests resolves them, moving each answered item to approved or back to scannable.
 * Photos go through one shared camera dialog, aimed at a row's state by cameraTarget.
 */
package com.melnovo.rs.delivery

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.firebase.firestore.FirebaseFirestore
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import kotlinx.coroutines.launch
import unnamed.CameraCaptureDialog

/** Shipments not delivered yet, searchable by id, receiver or customer; one opens its delivery. */
@Composable
fun DeliveryScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val customers by repository.customers.collectAsStateWithLifecycle()
    val query = remember { mutableStateOf("") }
    // Pairs each undelivered shipment with its customer, then keeps pairs where the trimmed query
    // occurs, ignoring case, in the shipment id, the receiver name or the customer name. An empty
    // query matches everything, since every string contains "".
    val pending = customers.flatMap { c -> c.shipments.filter { !it.isDelivered }.map { c to it } }
        .filter { (c, s) -> listOf(s.id, s.receiverName, c.name).any { it.contains(query.value.trim(), ignoreCase = true) } }
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_title_delivery)) }) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.search)) }, singleLine = true)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys are shipment ids, so ids must be unique across all customers; LazyColumn
                // rejects duplicate keys.
                items(pending, key = { it.second.id }) { (customer, shipment) ->
                    Card(Modifier.fillMaxWidth().clickable { navController.navigate(Screen.DeliveryConfirmation.createRoute(shipment.id)) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(shipment.id, style = MaterialTheme.typography.titleSmall)
                            Text("${customer.name} → ${shipment.receiverName} · ${shipment.items.size}")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Delivering one shipment: scan each item's barcode (or ask a manager to let it be marked
 * missing), photograph the receiver's ID and the items, take the signature, then complete.
 */
@Composable
fun DeliveryConfirmationScreen(navController: NavController, shipmentId: String) {
    val repository = LocalShippingRepository.current
    val agencyRepository = LocalAgencyRepository.current
    val customers by repository.customers.collectAsStateWithLifecycle()
    val scannedItemsMap by repository.scannedItemsMap.collectAsStateWithLifecycle()
    val userProfile by repository.userProfile.collectAsStateWithLifecycle()
    val agentAccesses by agencyRepository.agentAccesses.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up across all customers, so it is null until the customers flow contains the id. Both
    // the listener key and the content handle that case.
    val shipment = customers.flatMap { it.shipments }.find { it.id == shipmentId }
    // Scan progress is kept in the repository, keyed by shipment id, not in this screen. No entry
    // means nothing has been scanned yet.
    val scanned = scannedItemsMap[shipmentId].orEmpty()
    val db = remember { FirebaseFirestore.getInstance() }
    // Both lists live only as long as this composition. Pending holds item ids awaiting a
    // manager's answer, and approved holds those the listener marked missing.
    val pendingMissingRequests = remember { mutableStateListOf<String>() }
    val approvedMissing = remember { mutableStateListOf<String>() }
    val scanInput = remember { mutableStateOf("") }
    val receiverIdPhotoUri = remember { mutableStateOf<String?>(null) }
    val itemsPhotoUri = remember { mutableStateOf<String?>(null) }
    // Points at whichever photo state the camera should fill. Non-null opens the single camera
    // dialog; null closes it.
    val cameraTarget = remember { mutableStateOf<MutableState<String?>?>(null) }
    val expandedImageUri = remember { mutableStateOf<String?>(null) }
    // Path is not observable, so strokes bump signatureUpdateTrigger to make the Canvas redraw.
    // isSignatureEmpty gates the complete button.
    val signaturePath = remember { Path() }
    val isSignatureEmpty = remember { mutableStateOf(true) }
    val signatureUpdateTrigger = remember { mutableIntStateOf(0) }
    val isCompletingDelivery = remember { mutableStateOf(false) }
    // Resolved here because stringResource can be called only during composition, while these
    // strings are used in listeners and click handlers.
    val toastUploading = stringResource(R.string.toast_uploading_delivery)
    val toastCompleted = stringResource(R.string.toast_delivery_completed)
    val unknownCode = stringResource(R.string.unknown_item)
    val rejectedFormat = stringResource(R.string.toast_missing_request_rejected)

    // The manager's answer to a request of this screen: approved marks the item missing, rejected
    // asks for it to be scanned.
    DisposableEffect(shipment?.id) {
        // Keyed on the shipment id, so the listener starts once the shipment appears and is
        // replaced if the id changes. Without a shipment there is nothing to listen for.
        if (shipment == null) return@DisposableEffect DeliveryConfirmationEmptyDisposable()
        // Each snapshot carries every request document for this shipment, including ones already
        // answered. Only items still in the pending list are acted on, and removing them makes
        // each answer apply once.
        val registration = db.collection("missing_requests").whereEqualTo("shipmentId", shipment.id).addSnapshotListener { snapshot, error ->
            if (error != null || snapshot == null) return@addSnapshotListener
            snapshot.documents.forEach { doc ->
                val itemId = doc.getString("itemId")
                if (itemId == null || itemId !in pendingMissingRequests) return@forEach
                // APPROVED moves the item to approved and reports it lost through the repository.
                // REJECTED drops it from pending, which brings back the report button, and shows a
                // toast with the item name. Any other status leaves it pending.
                when (doc.getString("status")) {
                    "APPROVED" -> { pendingMissingRequests.remove(itemId); approvedMissing.add(itemId); repository.reportItemLost(itemId) }
                    "REJECTED" -> {
                        pendingMissingRequests.remove(itemId)
                        Toast.makeText(context, String.format(rejectedFormat, doc.getString("itemName")), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        DeliveryConfirmationListenerDisposable(registration)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_title_delivery_confirm)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } }
            )
        }
    ) { padding ->
        if (shipment == null) {
            Text(stringResource(R.string.unknown_shipment), Modifier.padding(padding).padding(16.dp))
            return@Scaffold
        }
        // This is the same three-way test as each item row's done flag, and the two must stay in
        // step. With no items, all() is true, so only the photos and signature remain.
        val allAccounted = shipment.items.all { it.id in scanned || it.id in approvedMissing || it.isLostStolen }
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${shipment.id} · ${shipment.receiverName}", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(scanInput.value, { scanInput.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.barcode_caps)) }, singleLine = true)
                // A typed code matches an item's barcode or its id. A match adds the id to this
                // shipment's scanned ids in the repository, an unknown code shows a toast, and the
                // field is cleared either way.
                TextButton(onClick = {
                    val code = scanInput.value.trim()
                    val item = shipment.items.find { it.barcode == code || it.id == code }
                    if (item == null) Toast.makeText(context, unknownCode, Toast.LENGTH_SHORT).show()
                    else repository.syncScannedItems(shipment.id, scanned + item.id)
                    scanInput.value = ""
                }) { Text(stringResource(R.string.req_scan)) }
            }
            shipment.items.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val done = item.id in scanned || item.id in approvedMissing || item.isLostStolen
                    Icon(Icons.Default.CheckCircle, null, tint = if (done) Color(0xFF4CAF50) else Color.LightGray)
                    Text("${item.name} · ${item.barcode.orEmpty()}", Modifier.weight(1f).padding(start = 8.dp))
                    // Approved or lost takes priority over pending. A scanned item shows no
                    // trailing control, and an unscanned one without a request gets the report
                    // button.
                    when {
                        item.id in approvedMissing || item.isLostStolen -> Text(stringResource(R.string.missing_approved))
                        item.id in pendingMissingRequests -> Text(stringResource(R.string.status_pending_upper))
                        // Sends the request with the location of the current user's agent access,
                        // which is null when their email has no entry. It marks the item pending
                        // at once and launches expireMissingRequest in the screen's scope with the
                        // same pending list.
                        !done -> TextButton(onClick = {
                            repository.requestMissingItemApproval(shipment.id, item.id, item.name,
                                agentAccesses.find { it.userEmail == userProfile.email }?.locationId, agentAccesses)
                            pendingMissingRequests.add(item.id)
                            scope.launch { expireMissingRequest(pendingMissingRequests, item, shipment, db, context) }
                        }) { Text(stringResource(R.string.report_missing)) }
                    }
                }
            }
            // Each row writes into its own state, and both must hold a photo before delivery can
            // complete.
            PhotoRow(R.string.label_id_document_upper, receiverIdPhotoUri, cameraTarget, expandedImageUri)
            PhotoRow(R.string.label_proofs_upper, itemsPhotoUri, cameraTarget, expandedImageUri)

            Text(stringResource(R.string.label_signature_upper), style = MaterialTheme.typography.labelMedium)
            // pointerInput(Unit) starts the gesture handler only once. The handler writes into the
            // remembered path and flags, so these must stay the same objects across compositions.
            Canvas(
                Modifier.fillMaxWidth().height(200.dp).background(Color.White).testTag("signature")
                    .pointerInput(Unit) { signaturePointerInput(signaturePath, isSignatureEmpty, signatureUpdateTrigger) }
            ) {
                // Reading the trigger inside the draw lambda subscribes drawing to it, so each
                // increment redraws the same Path object with its new strokes.
                signatureUpdateTrigger.intValue
                drawPath(signaturePath, Color.Black, style = Stroke(width = 8f))
            }
            // Clearing resets the path, marks the signature empty and bumps the trigger, since a
            // reset alone would not redraw.
            TextButton(onClick = { signaturePath.reset(); isSignatureEmpty.value = true; signatureUpdateTrigger.intValue++ }) { Text(stringResource(R.string.clear)) }

            // isCompletingDelivery is set before launching, so the button disables on the next
            // recomposition and a second tap cannot start another run. completeDelivery receives
            // the flag, and the screen pops back once it returns.
            Button(
                onClick = {
                    isCompletingDelivery.value = true
                    scope.launch {
                        completeDelivery(context, toastUploading, repository, shipment, toastCompleted, signaturePath, receiverIdPhotoUri, itemsPhotoUri, isCompletingDelivery)
                        navController.popBackStack()
                    }
                },
                enabled = allAccounted && receiverIdPhotoUri.value != null && itemsPhotoUri.value != null && !isSignatureEmpty.value && !isCompletingDelivery.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.complete_delivery)) }
        }
    }

    // The dialog writes the captured URI string into the targeted row's state and clears the
    // target, which closes it. Dismissing only clears the target.
    cameraTarget.value?.let { target ->
        CameraCaptureDialog(
            callback = { file, onCaptured, _, _ -> DeliveryConfirmationPhotoSavedCallback(onCaptured, file, context) },
            onImageCaptured = { uri -> target.value = uri.toString(); cameraTarget.value = null },
            onDismiss = { cameraTarget.value = null }
        )
    }
    // A full-screen black overlay for a tapped thumbnail, closed by a tap through
    // dismissExpandedImageOnTap.
    expandedImageUri.value?.let { uri ->
        Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { dismissExpandedImageOnTap(expandedImageUri) }) {
            AsyncImage(uri, null, Modifier.fillMaxSize())
        }
    }
}

/** A photo of the delivery: take it (or pick one), then a thumbnail that opens it large. */
@Composable
private fun PhotoRow(label: Int, photoUri: MutableState<String?>, cameraTarget: MutableState<MutableState<String?>?>, expandedImageUri: MutableState<String?>) {
    // label is a string resource id. The thumbnail appears only once photoUri is set, and tapping
    // it sets expandedImageUri. The button aims the shared camera dialog at this row's own state.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(label), Modifier.weight(1f))
        photoUri.value?.let { uri -> AsyncImage(uri, null, Modifier.size(56.dp).clickable { expandedImageUri.value = uri }) }
        OutlinedButton(onClick = { cameraTarget.value = photoUri }) { Text(stringResource(R.string.take_photo)) }
    }
}
