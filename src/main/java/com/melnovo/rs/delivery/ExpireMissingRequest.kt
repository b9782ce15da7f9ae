/*
 * After one minute, expires a missing-item request that is still pending. It removes the item id
 * from the pending list, marks the Firestore document keyed by shipment id and item id as EXPIRED,
 * and shows a toast naming the item.
 */
package com.melnovo.rs.delivery

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import com.melnovo.rs.Shipment
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.delay

internal suspend fun expireMissingRequest(
    pendingMissingRequests: SnapshotStateList<String>,
    item: QuoteItem,
    shipment: Shipment,
    db: FirebaseFirestore,
    context: Context
) {
    delay(60_000)
    // If the id was removed from the list within the minute, nothing is changed.
    if (pendingMissingRequests.contains(item.id)) {
        pendingMissingRequests.remove(item.id)
        val reqId = "${shipment.id}_${item.id}"
        // The update is not awaited, so the toast appears before Firestore answers, and a failure
        // is only logged.
        db.collection("missing_requests").document(reqId).update("status", "EXPIRED")
            .addOnFailureListener { e -> Log.w("PGC_DELIVERY", "Could not mark $reqId expired", e) }
        Toast.makeText(
            context,
            context.getString(R.string.toast_request_expired, item.name),
            Toast.LENGTH_LONG
        ).show()
    }
}
