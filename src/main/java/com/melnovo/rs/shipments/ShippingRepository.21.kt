package com.melnovo.rs.shipments

import android.content.Context
import android.net.Uri
import com.melnovo.rs.NotificationType
import com.melnovo.rs.Payment
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.UserRole
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShippingRepository(
    private val context: Context,
    private val dao: PgcDao
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; IO suits the disk and
     * network work.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _rawItems = MutableStateFlow<List<QuoteItem>>(emptyList())
    private val _rawPayments = MutableStateFlow<List<Payment>>(emptyList())

    fun addItemToShipment(shipmentId: String, customerId: String, item: QuoteItem): QuoteItem {
        repositoryScope.launch {
            val payload = JSONObject().apply {
                put("id", item.id)
                put("shipment_id", shipmentId)
                put("name", item.name)
                put("preset_price", item.presetPrice)
                put("sale_price", item.salePrice)
                put("quantity", item.quantity)
                put("custom_detail", item.customDetail)
                put("barcode", item.barcode)
                val rawUri = item.imageUri
                if (!rawUri.isNullOrBlank()) {
                    // Local images are sent inline as Base64; remote URIs are sent as-is
                    if (rawUri.startsWith("content://") || rawUri.startsWith("file://")) {
                        // If the local image can't be read or encoded, the raw URI string is sent
                        // instead.
                        val base64 = uriStringToBase64(rawUri)
                        if (base64 != null) {
                            put("image_base64", base64)
                            put("image_uri", "")
                        } else {
                            put("image_uri", rawUri)
                        }
                    } else {
                        put("image_uri", rawUri)
                    }
                }
            }

            // Update local state immediately
            _rawItems.update { old ->
                if (old.any { it.id == item.id }) {
                    old.map { if (it.id == item.id) item.copy(shipmentId = shipmentId) else it }
                } else {
                    old + item.copy(shipmentId = shipmentId)
                }
            }
            // The file is written from the flow's current value, after the update has applied.
            saveCachedItemsToFile(_rawItems.value)

            // Queue the operation for the SyncWorker
            dao.insertSyncAction(buildPendingSyncAction("save_item", payload.toString()))
            SyncWorker.enqueue(context)

            // Also attempt an immediate sync; the result is ignored
            sendPostRequest("save_item", payload)
        }
        // Returns the item as passed, without the shipmentId copy stored locally, and before the
        // launched work has run.
        return item
    }

    /** Reads raw bytes from a content:// URI and returns a Base64 string — no resizing. */
    private fun uriStringToRawBase64(uriString: String): String? {
        return try {
            val uri = Uri.parse(uriString)
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            bytes?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) }
        } catch (e: Exception) {
            android.util.Log.e("PGC_IMG_UPLOAD", "Failed to encode raw URI to Base64", e)
            null
        }
    }

    /** Downsamples the image to at most 800px per side and returns it as a Base64 JPEG. */
    private fun uriStringToBase64(uriString: String): String? {
        return try {
            val uri = Uri.parse(uriString)
            val inputStream = context.contentResolver.openInputStream(uri)
            val bytes = inputStream?.readBytes()
            inputStream?.close()
            if (bytes != null) {
                // A bounds-only decode reads the width and height without allocating pixels, so
                // the sample size can be chosen before the full decode.
                val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                var sampleSize = 1
                // Doubles the sample size until both sides fit within 800px, e.g. 3000x2000 goes 1
                // → 2 → 4, which gives 750x500.
                while (options.outWidth / sampleSize > 800 || options.outHeight / sampleSize > 800) {
                    sampleSize *= 2
                }
                val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize }
                val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                val out = java.io.ByteArrayOutputStream()
                // JPEG quality 50 trades detail for a smaller inline payload.
                bitmap?.compress(android.graphics.Bitmap.CompressFormat.JPEG, 50, out)
                android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
            } else null
        } catch (e: Exception) {
            android.util.Log.e("PGC_IMG_UPLOAD", "Failed to convert URI to Base64", e)
            null
        }
    }

    fun deleteItemFromShipment(shipmentId: String, itemId: String) {
        val payload = JSONObject().apply {
            put("id", itemId)
        }

        // Update local state immediately
        repositoryScope.launch {
            _rawItems.update { old -> old.filter { it.id != itemId } }
            saveCachedItemsToFile(_rawItems.value)

            // Queue the delete for the SyncWorker
            dao.insertSyncAction(buildPendingSyncAction("delete_item", payload.toString()))
            SyncWorker.enqueue(context)

            // Immediate attempt; the result is ignored
            sendPostRequest("delete_item", payload)
        }
    }

    fun addPaymentToShipment(shipmentId: String, amount: Double, recordedBy: String) {
        // The date uses day-month-year with US digits, whatever the device locale.
        val dateString = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date())
        // One id is shared by the local Payment and the payload, so both records name the same
        // transaction.
        val paymentId = UUID.randomUUID().toString()

        val payload = JSONObject().apply {
            put("transaction_id", paymentId)
            put("shipment_id", shipmentId)
            put("amount", amount)
            put("payment_date", dateString)
            put("recorded_by", recordedBy)
        }

        // Update local state immediately
        repositoryScope.launch {
            _rawPayments.update { old ->
                old + Payment(paymentId, shipmentId, amount, dateString, recordedBy)
            }
            saveCachedPaymentsToFile(_rawPayments.value)

            // Queue the payment for the SyncWorker
            dao.insertSyncAction(buildPendingSyncAction("save_payment", payload.toString()))
            SyncWorker.enqueue(context)

            // Immediate attempt; the result is ignored
            sendPostRequest("save_payment", payload)
            // The amount prints through Double's toString, so 12.5 reads as "$12.5".
            notifyRole(UserRole.ADMIN, "Payment Received", "\$${amount} was collected for shipment $shipmentId by $recordedBy.", NotificationType.SYSTEM_ALERT, shipmentId)
        }
    }
}
