/*
 * Shows admins and managers one approval dialog for each pending missing-item request stored in
 * Firestore. The user's profile and agent access records come from repositories supplied through
 * composition locals, and the matching access decides how the query is filtered. A live snapshot
 * listener keeps the request list current. Approve and Reject write a new status back to the
 * request document, so the request leaves the PENDING query and its dialog goes away.
 */
package com.melnovo.rs.delivery

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.UserRole
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun ManagerApprovalPopup() {
    val shippingRepository = LocalShippingRepository.current
    val agencyRepository = LocalAgencyRepository.current
    val userProfile by shippingRepository.userProfile.collectAsStateWithLifecycle()
    val agentAccesses by agencyRepository.agentAccesses.collectAsStateWithLifecycle()

    // Other roles return before any listener is registered, so they never query the collection.
    if (userProfile.role != UserRole.ADMIN && userProfile.role != UserRole.MANAGER) return

    // An access record matches by email or by database id, and the first match wins. With no
    // match, myLocationId is null and hasGlobalAccess is false, so no location filter is added and
    // every pending request is shown.
    val myAccess = agentAccesses.find { it.userEmail == userProfile.email || it.userId == userProfile.dbId }
    val myLocationId: String? = myAccess?.locationId
    val hasGlobalAccess = myAccess?.hasGlobalAccess == true

    val db = remember { FirebaseFirestore.getInstance() }
    var pendingRequests by remember { androidx.compose.runtime.mutableStateOf<List<Map<String, Any>>>(emptyList()) }

    // Keyed on the location and the global flag, so a change to either removes the old listener
    // and registers one with the new filter.
    DisposableEffect(myLocationId, hasGlobalAccess) {
        var query = db.collection("missing_requests").whereEqualTo("status", "PENDING")
        if (!hasGlobalAccess && myLocationId != null) {
            query = query.whereEqualTo("locationId", myLocationId)
        }
        val reg = query.addSnapshotListener { snapshot, error ->
            if (error == null && snapshot != null) {
                pendingRequests = snapshot.documents.mapNotNull { doc ->
                    doc.data?.plus("docId" to doc.id)
                }
            }
        }
        onDispose { reg.remove() }
    }
    val unknownItemName = stringResource(R.string.unknown_item)
    val aDriver = stringResource(R.string.a_driver)
    val unknownShipment = stringResource(R.string.unknown_shipment)

    // Several pending requests produce several dialogs at the same time. Missing text fields fall
    // back to localized placeholders.
    pendingRequests.forEach { req ->
        val docId = req["docId"] as String
        val itemName = req["itemName"] as? String ?: unknownItemName
        val requesterName = req["requesterName"] as? String ?: aDriver
        val shipmentId = req["shipmentId"] as? String ?: unknownShipment

        // The dismiss handler does nothing, so a dialog closes only after a status update removes
        // its request from the listener's results.
        AlertDialog(
            onDismissRequest = { /* Cannot be dismissed without action */ },
            title = {},
            text = {
                Text(
                    stringResource(R.string.permission_request_body, requesterName, itemName, shipmentId)
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        db.collection("missing_requests").document(docId)
                            .update("status", "APPROVED")
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                ) { Text(stringResource(R.string.action_approve)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        db.collection("missing_requests").document(docId)
                            .update("status", "REJECTED")
                    }
                ) { Text(stringResource(R.string.action_reject)) }
            },
            containerColor = Color(0xFF16202F),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }
}
