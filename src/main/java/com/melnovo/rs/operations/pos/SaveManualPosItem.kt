/*
 * Follows the same save path as saveManualCartItem but never calls addToCart. The item is stored,
 * sync is queued and the dialog closes, while the cart stays unchanged.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveManualPosItem(
    newManualItemId: String,
    price: Double,
    newBarcode: String,
    context: Context,
    msgSaveSync: String,
    newName: MutableState<String>,
    capturedImageUri: MutableState<String>,
    newQtyStr: MutableState<String>,
    repository: ShippingRepository,
    showAddManualDialog: MutableState<Boolean>,
    isProcessingManual: MutableState<Boolean>
) {
    // If saving fails, the toast and dialog close are skipped, but the finally still resets
    // isProcessingManual.
    try {
        val freshName = newName.value
        val freshImg = capturedImageUri.value
        val freshQty = newQtyStr.value.toIntOrNull() ?: 1
        val newItem = PosSaleItem(newManualItemId, newManualItemId, freshName, price = price, quantity = freshQty, barcode = newBarcode, imageUri = freshImg)

        withContext(Dispatchers.IO) { repository.addManualPosItem(newItem) }

        // Sync is queued only after the repository write has returned.
        SyncWorker.enqueue(context)
        Toast.makeText(context, msgSaveSync, Toast.LENGTH_SHORT).show()
        showAddManualDialog.value = false
    } finally { isProcessingManual.value = false }
}
