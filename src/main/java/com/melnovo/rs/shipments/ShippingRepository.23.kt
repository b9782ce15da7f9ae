package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.Shipment
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.ShipmentEntity
import com.melnovo.rs.localdb.SyncWorker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ShippingRepository(
    internal val context: Context,
    internal val dao: PgcDao,
    private val repositoryScope: CoroutineScope
) {
    private val _moneyTransfers = MutableStateFlow<List<MoneyTransfer>>(emptyList())

    suspend fun getPdfFileForViewing(url: String, shipmentId: String): File? {
        // Only remote URLs are fetched, and local content or file URIs give null.
        if (url.startsWith("content://") || url.startsWith("file://")) return null
        return withContext(Dispatchers.IO) {
            fetchPdfFile(shipmentId, this@ShippingRepository, url)
        }
    }

    fun updateShipmentInvoiceUrl(shipmentId: String, url: String) {
        val jsonData = JSONObject().apply {
            put("id", shipmentId)
            put("invoice_pdf_url", url)
        }
        // The pending sync action is stored and the worker enqueued before the direct request, so
        // the change stays recorded whatever that request returns.
        repositoryScope.launch {
            updateLocalShipment(shipmentId) { it.copy(invoicePdfUrl = url) }
            dao.insertSyncAction(buildPendingSyncAction("update_shipment_doc", jsonData.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("update_shipment_doc", jsonData)
        }
    }

    private suspend fun updateLocalShipment(shipmentId: String, updateOp: (Shipment) -> Shipment) {
        // An unknown id leaves the local table untouched, but the caller still queues and sends
        // the sync action.
        val shipment = getShipmentById(shipmentId) ?: return
        val updated = updateOp(shipment)
        // Null fields are stored as 0.0 or an empty string, so they read back non-null.
        dao.insertShipments(listOf(ShipmentEntity(updated.id, updated.vesselId, updated.customerId, updated.receiverName, updated.receiverAddress, updated.receiverPhone, updated.quotePrice ?: 0.0, updated.isDelivered, updated.sentToPos, updated.invoicePdfUrl ?: "", updated.deliveredBy ?: "", updated.deliveredAt ?: "", updated.paidInFullDate ?: "", updated.deliverySignatureUrl ?: "", updated.createdAt)))
    }

    suspend fun fetchTransferOnline(codeOrId: String, isCode: Boolean): MoneyTransfer? = withContext(Dispatchers.IO) {
        try {
            val jsonData = JSONObject()
            if (isCode) jsonData.put("pickup_code", codeOrId) else jsonData.put("transaction_id", codeOrId)
            // No response, a non-success status and any exception all return null, so callers
            // cannot tell them apart.
            val result = sendPostRequest("get_transfer", jsonData) ?: return@withContext null
            val response = JSONObject(result)
            if (response.optString("status") == "success") {
                val t = response.optJSONObject("transfer") ?: return@withContext null
                // An absent or unknown status becomes PENDING instead of failing the whole fetch.
                val remoteStatus = try {
                    TransferStatus.valueOf(t.optString("status", "PENDING"))
                } catch (e: Exception) {
                    TransferStatus.PENDING
                }
                val fetchedTransfer = MoneyTransfer(
                    transactionId = t.optString("transaction_id"),
                    pickupCode = t.optString("pickup_code"),
                    senderName = t.optString("sender_name"),
                    senderLocationId = t.optString("sender_location_id", ""),
                    senderCountry = t.optString("sender_country"),
                    senderCity = t.optString("sender_city"),
                    receiverName = t.optString("receiver_name"),
                    receiverLocationId = t.optString("receiver_location_id", ""),
                    receiverCountry = t.optString("receiver_country"),
                    receiverCity = t.optString("receiver_city"),
                    amount = t.optDouble("amount", 0.0),
                    initiationDate = t.optString("initiation_date"),
                    status = remoteStatus,
                    pickupDate = t.optString("pickup_date").takeIf { it.isNotBlank() },
                    idVerificationUrl = t.optString("id_verification_url").takeIf { it.isNotBlank() },
                    signatureUrl = t.optString("signature_url").takeIf { it.isNotBlank() },
                    feePercentage = t.optDouble("fee_percentage", 0.05),
                    feeAmount = t.optDouble("fee_amount", 0.0),
                    totalPaid = t.optDouble("total_paid", 0.0),
                    initiationDatetime = t.optString("initiation_datetime", ""),
                    pickupDatetime = t.optString("pickup_datetime", "").takeIf { it.isNotBlank() },
                    processedBy = t.optString("processed_by", ""),
                    pickupLocationId = t.optString("pickup_location_id", "").takeIf { it.isNotBlank() },
                    pickupCity = t.optString("pickup_city", ""),
                    pickupCountry = t.optString("pickup_country", ""),
                    senderPhone = t.optString("sender_phone", ""),
                    receiverPhone = t.optString("receiver_phone", ""),
                    initiatedByName = t.optString("initiated_by_name", ""),
                    initiatedByBadge = t.optString("initiated_by_badge", ""),
                    initiatedByEmail = t.optString("initiated_by_email", ""),
                    pickupAgentName = t.optString("pickup_agent_name", ""),
                    pickupAgentBadge = t.optString("pickup_agent_badge", ""),
                    pickupAgentEmail = t.optString("pickup_agent_email", "")
                )
                
                // update retries its lambda if the value changes concurrently, so the lambda must
                // stay free of side effects.
                _moneyTransfers.update { current ->
                    val existingIndex = current.indexOfFirst { it.transactionId == fetchedTransfer.transactionId }
                    if (existingIndex != -1) {
                        val existingTransfer = current[existingIndex]
                        // A server copy whose status is missing or unrecognised also arrives here
                        // as PENDING, so it can never move a finished local transfer back to
                        // pending.
                        if ((existingTransfer.status == TransferStatus.COMPLETED || existingTransfer.status == TransferStatus.CANCELED) && fetchedTransfer.status == TransferStatus.PENDING) {
                            // DO NOT overwrite local COMPLETED/CANCELED with PENDING state from server
                            current
                        } else {
                            // Merge with existing local data if server returns null or empty strings
                            val mergedTransfer = fetchedTransfer.copy(
                                idVerificationUrl = if (fetchedTransfer.idVerificationUrl.isNullOrBlank()) existingTransfer.idVerificationUrl?.takeIf { it.isNotBlank() } ?: fetchedTransfer.idVerificationUrl else fetchedTransfer.idVerificationUrl,
                                signatureUrl = if (fetchedTransfer.signatureUrl.isNullOrBlank()) existingTransfer.signatureUrl?.takeIf { it.isNotBlank() } ?: fetchedTransfer.signatureUrl else fetchedTransfer.signatureUrl
                            )
                            // Every entry with this transaction id is replaced, not only the first
                            // one found above.
                            current.map { if (it.transactionId == fetchedTransfer.transactionId) mergedTransfer else it }
                        }
                    } else {
                        // Transfers not yet cached are put at the front of the list.
                        listOf(fetchedTransfer) + current
                    }
                }
                // This writes the whole list as it stands after the update, including changes
                // other coroutines made to the flow meanwhile.
                saveCachedTransfersToFile(_moneyTransfers.value)
                // Callers get the server's transfer as parsed, even when the cached list kept the
                // local entry or merged the URLs into it.
                fetchedTransfer
            } else null
        } catch (e: Exception) {
            Log.e("PGC_TRANSFERS", "Failed to fetch transfer online", e)
            null
        }
    }
}
