package com.melnovo.rs.shipments

import android.util.Base64
import android.util.Log

import com.melnovo.rs.localdb.SyncWorker

import java.io.File

import org.json.JSONObject

/**
 * Uploads a generated PDF bill to remote storage via the Sync Queue.
 * The PDF is first saved to the database as a pending sync action so the
 * background worker can send it later if the immediate upload does not succeed.
 *
 * Returns the remote URL on success, otherwise null.
 */
suspend fun ShippingRepository.uploadInvoicePdf(file: File, shipmentId: String): String? {
    // Queued action is stored before the direct attempt, so the worker still sends the PDF if this
    // call throws or returns no URL.
    return try {
        // 1. Read bytes from generated PDF
        val bytes = file.readBytes()
        // 2. Encode to Base64 for JSON transport
        val b64Pdf = Base64.encodeToString(bytes, Base64.NO_WRAP)

        // 3. Prepare JSON Payload for the sync queue
        val payload = JSONObject().apply {
            put("id", shipmentId)
            put("pdf_base64", b64Pdf)
        }

        // 4. Queue for Sync in Room DB (Tagged specifically for PDF upload action)
        val syncAction = buildPendingSyncAction("update_shipment_doc", payload.toString())
        dao.insertSyncAction(syncAction)
        
        // Pulse the Background worker to handle this task
        SyncWorker.enqueue(context)

        // 5. Attempt an immediate upload
        val response = sendPostRequest("update_shipment_doc", payload)
        if (response != null) {
            val json = JSONObject(response)
            // optString yields an empty string for a missing key, so an absent status or url
            // counts as failure.
            if (json.optString("status") == "success") {
                val url = json.optString("url")
                
                if (url.isNotEmpty()) {
                    // Update local DB so the UI shows the real URL immediately
                    updateLocalShipment(shipmentId) { it.copy(invoicePdfUrl = url) }
                    return url
                }
            }
        }
        // Reached when there was no response, the status was not success, or the URL was empty;
        // the queued action stays in place.
        return null
    } catch (e: Exception) {
        // Catches read, encode, database, network and JSON parse failures alike and reports them
        // as null.
        Log.e("PGC_UPLOAD", "PDF Upload failed", e)
        null
    }
}
