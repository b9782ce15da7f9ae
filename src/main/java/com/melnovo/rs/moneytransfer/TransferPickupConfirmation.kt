/*
 * Confirms that a receiver picked up a money transfer, driven by the pickup screen's state. It
 * first re-fetches the transfer online and checks that the current branch may still hand it out.
 * It then requires an ID photo and a saved signature before recording completion and enqueuing a
 * sync. isProcessing is set at the start and cleared before each return.
 */
package com.melnovo.rs.moneytransfer

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.navigation.NavHostController

import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserRole
import com.melnovo.rs.agency.AgencyLocation
import com.melnovo.rs.agency.AgentLocationAccess
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.shipments.ShippingRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmTransferPickup(
    repository: ShippingRepository,
    transfer: MoneyTransfer,
    context: Context,
    navController: NavHostController,
    pickupAgency: AgencyLocation?,
    currentAccess: AgentLocationAccess?,
    isProcessing: MutableState<Boolean>,
    userProfile: State<UserProfile>,
    idPhotoUri: MutableState<Uri?>,
    signatureStrokes: SnapshotStateList<List<Offset>>,
    signaturePadSize: MutableState<IntSize>
) {
    // Set before the first suspend call, so the screen shows the work as in progress while the
    // online check runs.
    isProcessing.value = true
    // Re-check the online status so an already handled transfer is not picked up twice.
    val latest = repository.fetchTransferOnline(transfer.transactionId, false)
    // A null fetch result falls through to the local copy, so only a non-pending status stops
    // here. COMPLETED gets the "already picked up" message, and any other non-pending status gets
    // the cancelled one.
    if (latest != null && latest.status != TransferStatus.PENDING) {
        isProcessing.value = false
        Toast.makeText(
            context,
            if (latest.status == TransferStatus.COMPLETED) "This transfer was already picked up." else "This transfer was cancelled.",
            Toast.LENGTH_LONG
        ).show()
        navController.popBackStack()
        return
    }
    val latestTransfer = latest ?: transfer
    // Uses the freshest copy's receiver area. With no pickup agency, both branch fields are empty
    // strings, and the admin role is passed through to the rule.
    val stillAuthorized = MoneyTransferParityRules.canPickupInArea(
        receiverCity = latestTransfer.receiverCity,
        receiverCountry = latestTransfer.receiverCountry,
        branchCity = pickupAgency?.city.orEmpty(),
        branchCountry = pickupAgency?.country.orEmpty(),
        isAdmin = userProfile.value.role == UserRole.ADMIN
    )
    // Unlike the status check above, this leaves the back stack alone, so the user stays on the
    // screen.
    if (!stillAuthorized) {
        isProcessing.value = false
        Toast.makeText(context, "Ce transfert ne peut pas être remis depuis votre agence actuelle.", Toast.LENGTH_LONG).show()
        return
    }
    // Without an ID photo it returns quietly, with no message.
    val idUri = idPhotoUri.value ?: run {
        isProcessing.value = false
        return
    }
    // The signature is saved on the IO dispatcher, and a null result is treated as "not signed".
    val signatureUri = withContext(Dispatchers.IO) {
        transferPickupSignatureUri(context, signatureStrokes, transfer, signaturePadSize)
    }
    if (signatureUri == null) {
        isProcessing.value = false
        Toast.makeText(context, "Please ask the receiver to sign before confirming pickup.", Toast.LENGTH_LONG).show()
        return
    }
    // Falls back to the email when the full name is blank.
    val processedBy = userProfile.value.fullName.ifBlank { userProfile.value.email }
    // The location id and city fall back to the agent's access when no agency is set, but the
    // country becomes an empty string.
    repository.completeTransfer(
        transactionId = transfer.transactionId,
        idUrl = idUri.toString(),
        sigUrl = signatureUri,
        processedBy = processedBy,
        pickupLocationId = pickupAgency?.id ?: currentAccess?.locationId.orEmpty(),
        pickupCity = pickupAgency?.city ?: currentAccess?.assignedCity.orEmpty(),
        pickupCountry = pickupAgency?.country.orEmpty()
    )
    // The sync is enqueued only after completeTransfer returns.
    SyncWorker.enqueue(context)
    isProcessing.value = false
    Toast.makeText(context, "Pickup confirmed successfully.", Toast.LENGTH_LONG).show()
    navController.popBackStack()
}
