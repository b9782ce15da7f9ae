package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.NotificationType
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserRole
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShippingRepository(
    private val context: Context,
    private val dao: PgcDao,
    private val repositoryScope: CoroutineScope,

    // State used to build filtered lists and update the cache
    private val _moneyTransfers: MutableStateFlow<List<MoneyTransfer>>,
    private val _scannedItemsMap: MutableStateFlow<Map<String, Set<String>>>,
    private val _userProfile: MutableStateFlow<UserProfile>
) {
    // ==========================================
    // 🌟 MONEY TRANSFER LOGIC
    // ==========================================

    suspend fun deleteTransferPermanently(transactionId: String): Boolean = withContext(Dispatchers.IO) {
        val profile = _userProfile.value
        // Non-admins get false without any request being sent.
        if (profile.role != UserRole.ADMIN) {
            Log.w("RS_TRANSFER", "Blocked non-admin permanent delete attempt for $transactionId")
            return@withContext false
        }

        val jsonData = org.json.JSONObject().apply { put("transaction_id", transactionId) }
        // A null response counts as failure.
        val response = sendPostRequest("delete_transfer_permanently", jsonData) ?: return@withContext false

        return@withContext try {
            val json = org.json.JSONObject(response)
            if (json.optString("status") == "success") {
                // The list and the file cache change only on a "success" status; any other status
                // or an unparsable body returns false and leaves both untouched.
                _moneyTransfers.update { list -> list.filter { it.transactionId != transactionId } }
                saveCachedTransfersToFile(_moneyTransfers.value)
                true
            } else {
                Log.e("RS_TRANSFER", "Permanent delete failed for $transactionId: ${json.optString("message", "Unknown server error")}")
                false
            }
        } catch (e: Exception) {
            Log.e("RS_TRANSFER", "Unable to parse permanent delete response", e)
            false
        }
    }

    // ==========================================
    // 🌟 MOBILE DELIVERY LOGIC
    // ==========================================

    fun completeShipmentDelivery(shipmentId: String, idUrl: String, itemsUrl: String, sigUrl: String) {
        val profile = _userProfile.value
        // Trimming makes two empty names blank, so the email is used instead.
        val deliveryUserName = "${profile.firstName} ${profile.lastName}".trim().takeIf { it.isNotBlank() } ?: profile.email
        val dateStr = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(Date())

        // Hack: Combine photo URLs into invoiceUrl
        val invoiceHack = "ID-Verified: $idUrl, Items: $itemsUrl, Sig: $sigUrl"

        val jsonData = JSONObject().apply {
            put("id", shipmentId)
            put("is_delivered", 1)
            put("delivered_by", deliveryUserName)
            put("delivered_at", dateStr)
            // Each photo field is added only when its conversion returns non-null.
            uriStringToBase64(idUrl)?.let { put("delivery_id_base64", it) }
            uriStringToBase64(itemsUrl)?.let { put("items_photo_base64", it) }
            uriStringToBase64(sigUrl)?.let { put("signature_base64", it) }
        }

        repositoryScope.launch {
            // The local record is marked delivered before any network call, using the same name
            // and time that are sent.
            updateLocalShipment(shipmentId) {
                it.copy(isDelivered = true, invoiceUrl = invoiceHack, deliveredBy = deliveryUserName, deliveredAt = dateStr)
            }

            // The sync action is stored and the worker enqueued before the direct POST, so a
            // queued copy exists whatever that POST returns; its result is ignored here.
            dao.insertSyncAction(buildPendingSyncAction("complete_delivery", jsonData.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("complete_delivery", jsonData)

            notifyRole(UserRole.ADMIN, "Delivery Confirmed", "Shipment $shipmentId has been successfully delivered by $deliveryUserName.", NotificationType.DELIVERY_CONFIRMED, shipmentId)
        }
    }

    fun syncScannedItems(shipmentId: String, scannedIds: Set<String>) {
        val strIds = scannedIds.joinToString(",")
        // This replaces the whole set for the shipment rather than merging, so the server gets the
        // full list each time.
        _scannedItemsMap.update { it.toMutableMap().apply { put(shipmentId, scannedIds) } }
        val jsonData = JSONObject().apply { put("shipment_id", shipmentId); put("scanned_items", strIds) }
        repositoryScope.launch {
            dao.insertSyncAction(buildPendingSyncAction("sync_scanned_items", jsonData.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("sync_scanned_items", jsonData)
        }
    }
}
