package com.melnovo.rs.shipments

import android.content.Context
import android.util.Base64
import com.melnovo.rs.NotificationType
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserRole
import com.melnovo.rs.localdb.LocalDatabase
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ShippingRepository(
    private val context: Context
) {
    private val dao: PgcDao = LocalDatabase.getDatabase(context).pgcDao()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Launched bodies start on
     * the main thread unless a callee switches dispatcher.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _userProfile = MutableStateFlow(UserProfile())

    /**
     * Updates a shipment's quote price:
     * - updates local DB immediately,
     * - queues sync and attempts to POST to server,
     * - notifies Admin of the change.
     */
    fun updateShipmentQuote(shipmentId: String, newQuote: Double) {
        val payload = JSONObject().apply {
            put("id", shipmentId)
            put("quote_price", newQuote)
        }
        repositoryScope.launch {
            // Optimistic local update
            updateLocalShipment(shipmentId) { worker -> worker.copy(quotePrice = newQuote) }
            // The sync action is stored before the direct POST, so the change stays queued
            // whatever the POST does.
            dao.insertSyncAction(buildPendingSyncAction("update_shipment_quote", payload.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("update_shipment_quote", payload)

            val userProfile = _userProfile.value
            // For example, "Ana" and "" join to "Ana " and trim to "Ana". If both names are blank,
            // the email is used.
            val displayName = listOf(userProfile.firstName, userProfile.lastName)
                .joinToString(" ")
                .trim()
                .ifBlank { userProfile.email }
            notifyRole(
                UserRole.ADMIN,
                "Shipment Quote Updated",
                "The quote for shipment $shipmentId was manually adjusted to $$newQuote by $displayName.",
                NotificationType.SHIPMENT_UPDATED,
                shipmentId
            )
        }
    }

    fun updateShipmentReceiver(shipmentId: String, newName: String, newAddress: String) {
        val payload = JSONObject().apply {
            put("id", shipmentId)
            put("receiver_name", newName)
            put("receiver_address", newAddress)
        }
        repositoryScope.launch {
            updateLocalShipment(shipmentId) { worker ->
                worker.copy(receiverName = newName, receiverAddress = newAddress)
            }
            dao.insertSyncAction(buildPendingSyncAction("update_shipment_receiver", payload.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("update_shipment_receiver", payload)
        }
    }

    fun updateShipmentVessel(shipmentId: String, newVesselId: String) {
        // Read before launching. An unknown id returns early, so nothing is updated, queued or
        // sent.
        val current = getShipmentById(shipmentId) ?: return
        // The payload carries the other fields as read now, since "save_shipment" sends the whole
        // record, not just the vessel.
        val payload = JSONObject().apply {
            put("id", shipmentId)
            put("vessel_id", newVesselId)
            put("customer_id", current.customerId)
            put("receiver_name", current.receiverName)
            put("receiver_address", current.receiverAddress)
            put("receiver_phone", current.receiverPhone)
            put("quote_price", current.quotePrice)
        }
        repositoryScope.launch {
            updateLocalShipment(shipmentId) { worker ->
                worker.copy(vesselId = newVesselId)
            }
            dao.insertSyncAction(buildPendingSyncAction("save_shipment", payload.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("save_shipment", payload)
        }
    }

    fun queueInvoiceUpload(shipmentId: String, file: File) {
        repositoryScope.launch {
            // The server response is discarded here.
            uploadInvoicePdf(shipmentId, file)
        }
    }

    /**
     * Uploads an invoice PDF for a shipment. Runs on IO dispatcher.
     * Returns the server response.
     */
    suspend fun uploadInvoicePdf(shipmentId: String, file: File): String = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("shipment_id", shipmentId)
            put("file_name", file.name)
            // The whole file is read into memory. Base64 grows it by 4/3, so 3 MB becomes 4 MB.
            // NO_WRAP keeps line breaks out of the JSON string.
            put("file_data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
        }
        sendPostRequest("upload_invoice", payload)
    }
}
