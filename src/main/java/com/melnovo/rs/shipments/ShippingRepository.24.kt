package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserRole
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShippingRepository(
    private val context: Context,
    private val dao: PgcDao
) {
    /**
     * Runs on Dispatchers.IO, so the DAO, file and network calls launched here stay off the main
     * thread.
     */
    private val repositoryScope: CoroutineScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)

    private val _moneyTransfers = MutableStateFlow<List<MoneyTransfer>>(emptyList())

    private val _userProfile = MutableStateFlow(UserProfile())

    fun createMoneyTransfer(transfer: MoneyTransfer) {
        val jsonData = JSONObject().apply {
            put("transaction_id", transfer.transactionId)
            put("pickup_code", transfer.pickupCode)
            put("sender_name", transfer.senderName)
            put("sender_phone", transfer.senderPhone)
            // Null location IDs are sent as empty strings. Status is always sent as PENDING,
            // whatever transfer.status holds.
            put("sender_location_id", transfer.senderLocationId ?: "")
            put("sender_country", transfer.senderCountry)
            put("sender_city", transfer.senderCity)
            put("receiver_name", transfer.receiverName)
            put("receiver_phone", transfer.receiverPhone)
            put("receiver_location_id", transfer.receiverLocationId ?: "")
            put("receiver_country", transfer.receiverCountry)
            put("receiver_city", transfer.receiverCity)
            put("amount", transfer.amount)
            put("initiation_date", transfer.initiationDate)
            put("initiation_datetime", transfer.initiationDateTime)
            put("fee_percentage", transfer.feePercentage)
            put("fee_amount", transfer.feeAmount)
            put("total_paid", transfer.totalPaid)
            put("status", "PENDING")
        }

        // Optimistic UI
        repositoryScope.launch {
            // update retries its lambda on contention, so appends from concurrent coroutines are
            // not lost.
            _moneyTransfers.update { currentList ->
                currentList + transfer
            }
            saveCachedTransfersToFile(_moneyTransfers.value)

            // Offline-first: queue for background sync
            dao.insertSyncAction(buildPendingSyncAction("create_transfer", jsonData.toString()))
            // Enqueued only after the insert, so the worker finds the queued action.
            SyncWorker.enqueue(context)

            // Direct attempt (fast path when online)
            sendPostRequest("create_transfer", jsonData)
        }
    }

    fun completeTransfer(transactionId: String, idUrl: String, sigUrl: String, processedBy: String = "", pickupLocationId: String = "", pickupCity: String = "", pickupCountry: String = "") {
        val nowDate = Date()
        // Both strings come from one Date, so pickup_date and pickup_datetime never disagree.
        // Locale.US keeps the digits ASCII whatever the device locale.
        val pickupDateStr = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(nowDate)
        val pickupDateTimeStr = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(nowDate)

        // Resolve the processing agent (name, badge, email)
        val cu = _userProfile.value
        // The name falls back from processedBy to the profile's full name, then to its email. The
        // same value fills both processedBy and pickupAgentName.
        val finalProcessedBy = processedBy.ifBlank { cu.fullName.ifBlank { cu.email } }
        val agentBadge = cu.badgeNumber
        val agentEmail = cu.email

        // Unlike create and cancel, this update and the cache write run on the calling thread
        // before the launch, so the list shows the transfer as completed as soon as this call
        // returns.
        _moneyTransfers.update { currentList ->
            currentList.map {
                if (it.transactionId == transactionId) {
                    it.copy(
                        status = TransferStatus.COMPLETED,
                        pickupDate = pickupDateStr,
                        idImagePlaceholder = idUrl,
                        signatureImagePlaceholder = sigUrl,
                        pickupDateTime = pickupDateTimeStr,
                        processedBy = finalProcessedBy,
                        pickupLocationId = pickupLocationId.ifBlank { null },
                        pickupCity = pickupCity,
                        pickupCountry = pickupCountry,
                        pickupAgentName = finalProcessedBy,
                        pickupAgentBadge = agentBadge,
                        pickupAgentEmail = agentEmail
                    )
                } else it
            }
        }
        saveCachedTransfersToFile(_moneyTransfers.value)

        repositoryScope.launch {
            val jsonData = JSONObject().apply {
                put("transaction_id", transactionId)
                put("status", "COMPLETED")
                put("pickup_date", pickupDateStr)
                put("pickup_datetime", pickupDateTimeStr)
                put("processed_by", finalProcessedBy)
                // Sent as given, even when blank, while the local copy stores a blank ID as null.
                put("pickup_location_id", pickupLocationId)
                put("pickup_city", pickupCity)
                put("pickup_country", pickupCountry)

                // ── ID Photo ────────────────────────────────────────────────
                // If it's still a local file/content URI, encode it as Base64
                // Otherwise send the URL as it is.
                if (idUrl.startsWith("file://") || idUrl.startsWith("content://")) {
                    // If encoding returns null, the local URI itself is sent as
                    // id_verification_url.
                    val idBase64 = uriStringToBase64(idUrl)
                    if (idBase64 != null) {
                        put("id_base64", idBase64)
                        put("id_verification_url", "") // Clear the URL; the image goes as Base64
                    } else {
                        put("id_verification_url", idUrl)
                    }
                } else {
                    put("id_verification_url", idUrl)
                }

                // ── Signature ───────────────────────────────────────────────
                // Same — encode if local, send the URL otherwise
                if (sigUrl.startsWith("file://") || sigUrl.startsWith("content://")) {
                    // The signature uses uriStringToRawBase64 and the ID photo uses
                    // uriStringToBase64. On null, the URI is sent unchanged.
                    val sigBase64 = uriStringToRawBase64(sigUrl) // raw base64
                    if (sigBase64 != null) {
                        put("signature_base64", sigBase64)
                        put("signature_url", "") // Clear the URL; the image goes as Base64
                    } else {
                        put("signature_url", sigUrl)
                    }
                } else {
                    put("signature_url", sigUrl)
                }
            }

            // 1. Queue for background sync (offline fallback)
            dao.insertSyncAction(buildPendingSyncAction("update_transfer_status", jsonData.toString()))
            SyncWorker.enqueue(context)

            // 2. Try direct attempt (fast path when online)
            val response = sendPostRequest("update_transfer_status", jsonData)

            // 3. If instant success, refresh the transfer from the server
            if (response != null) {
                try {
                    val jsonRes = JSONObject(response)
                    // Only an explicit "success" status triggers the refresh. A null response, any
                    // other status or unparseable JSON leaves the local copy as it is.
                    if (jsonRes.optString("status") == "success") {
                        fetchTransferOnline(transactionId, isCode = false)
                    }
                } catch (_: Exception) {
                    // Ignore unparseable responses
                }
            }
        }
    }

    fun cancelTransfer(transactionId: String) {
        // Only Admins can cancel transfers
        if (_userProfile.value.role != UserRole.ADMIN) {
            // A non-admin call ends here with no local change, no queued action and no request.
            Log.w("RS_TRANSFER", "Blocked non-admin cancellation attempt for $transactionId")
            return
        }
        val jsonData = JSONObject().apply {
            put("transaction_id", transactionId)
            put("status", "CANCELED")
        }
        // Optimistic UI
        repositoryScope.launch {
            _moneyTransfers.update { currentList ->
                currentList.map {
                    if (it.transactionId == transactionId) {
                        it.copy(status = TransferStatus.CANCELED)
                    } else it
                }
            }
            saveCachedTransfersToFile(_moneyTransfers.value)

            // Offline-first: queue for background sync
            dao.insertSyncAction(buildPendingSyncAction("update_transfer_status", jsonData.toString()))
            SyncWorker.enqueue(context)

            // Direct attempt (fast path when online)
            sendPostRequest("update_transfer_status", jsonData)
        }
    }

}
