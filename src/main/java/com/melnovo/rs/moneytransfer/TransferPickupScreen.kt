/*
 * Builds the pickup form for one transfer. It reads the transfer from the repository flow,
 * fetching it if it is absent on entry, and collects an ID photo through the system content picker
 * and a hand-drawn signature. It then hands all of that state to confirmTransferPickup. The photo,
 * strokes, pad size and processing flag are remembered here and passed as state holders rather
 * than values, so the confirm step works on the same holders the screen draws from.
 */
package com.melnovo.rs.moneytransfer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Pays out a pending transfer: the receiver's ID photo and signature are taken here, then
 * [confirmTransferPickup] checks the transfer again and completes it.
 */
@Composable
fun TransferPickupScreen(navController: NavHostController, transactionId: String) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State rather than delegated, because the State object itself is passed to
    // confirmTransferPickup.
    val userProfile = repository.userProfile.collectAsStateWithLifecycle()
    val transfers by repository.moneyTransfers.collectAsStateWithLifecycle()
    val transfer = transfers.find { it.transactionId == transactionId }
    val (access, agency) = currentAgency(userProfile.value.email)
    val isProcessing = remember { mutableStateOf(false) }
    val idPhotoUri = remember { mutableStateOf<Uri?>(null) }
    // Each stroke is a read-only list of points in pad coordinates; the outer list is snapshot
    // state, so replacing an entry redraws the Canvas.
    val signatureStrokes = remember { mutableStateListOf<List<Offset>>() }
    val signaturePadSize = remember { mutableStateOf(IntSize.Zero) }
    // A cancelled pick returns null and leaves any earlier photo in place.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) idPhotoUri.value = uri }
    // Reads transfer as composed on entry: if it was already in the list no fetch happens, and the
    // effect reruns only when transactionId changes.
    LaunchedEffect(transactionId) { if (transfer == null) repository.fetchTransferOnline(transactionId, false) }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_title_transfer_detail)) }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (transfer == null) Text("Loading transfer…") else {
                Text(MoneyTransferParityRules.displayTransactionId(transfer.transactionId), style = MaterialTheme.typography.titleMedium)
                Text("Pay ${MoneyTransferNumberFormatter.money(transfer.amount)} to ${transfer.receiverName} (${transfer.receiverPhone})")
                Text("From ${transfer.senderName}, ${transfer.senderCity}, ${transfer.senderCountry}")
                OutlinedButton(onClick = { pickPhoto.launch("image/*") }) { Text(if (idPhotoUri.value == null) "Attach ID photo" else "ID photo attached ✓") }
                Text("Receiver signature")
                Box(
                    Modifier.fillMaxWidth().height(180.dp).border(1.dp, Color.Gray).background(Color.White)
                        .semantics { contentDescription = "Receiver signature pad" }
                        .onSizeChanged { signaturePadSize.value = it }
                        .pointerInput(Unit) {
                            // A drag start opens a new stroke holding its first point; each move
                            // appends the pointer position by swapping in a longer copy of the
                            // last stroke, since the inner lists are read-only and the swap is
                            // what the state list observes.
                            detectDragGestures(
                                onDragStart = { signatureStrokes.add(listOf(it)) },
                                onDrag = { change, _ -> signatureStrokes[signatureStrokes.lastIndex] = signatureStrokes.last() + change.position }
                            )
                        }
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // zipWithNext draws a segment between each pair of consecutive points, so
                        // a stroke with three points gives two segments and a tap with no drag
                        // draws nothing.
                        signatureStrokes.forEach { stroke -> stroke.zipWithNext { a, b -> drawLine(Color.Black, a, b, strokeWidth = 4f) } }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = { signatureStrokes.clear() }) { Text("Clear signature") }
                    // Enabled only when a photo is attached and processing is off; the signature
                    // is not part of this condition.
                    Button(enabled = idPhotoUri.value != null && !isProcessing.value, onClick = {
                        scope.launch(Dispatchers.Main) {
                            // transfer is non-null here because the button is only composed in the
                            // loaded branch.
                            confirmTransferPickup(repository, transfer, context, navController, agency, access, isProcessing, userProfile, idPhotoUri, signatureStrokes, signaturePadSize)
                        }
                    }) { Text("Confirm pickup") }
                }
            }
        }
    }
}
