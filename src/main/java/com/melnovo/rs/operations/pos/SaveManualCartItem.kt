/*
 * Builds a PosSaleItem from the manual-entry dialog state, saves it through the repository on the
 * IO dispatcher, queues a sync, adds it to the cart and closes the dialog.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveManualCartItem(
    newManualItemId: String,
    price: Double,
    newBarcode: String,
    context: Context,
    msgSaveCartSync: String,
    newName: MutableState<String>,
    capturedImageUri: MutableState<String>,
    newQtyStr: MutableState<String>,
    repository: ShippingRepository,
    itemSoldMsg: String,
    msgCannotAddMore: String,
    msgAdded: String,
    cartItems: MutableState<List<PosSaleItem>>,
    showAddManualDialog: MutableState<Boolean>,
    isProcessingManual: MutableState<Boolean>
) {
    // The finally clears the processing flag even when saving throws. The exception still
    // propagates, so the dialog stays open and can be retried.
    try {
        val freshName = newName.value
        val freshImg = capturedImageUri.value
        // A blank or non-numeric quantity becomes 1: "abc" gives 1 and "3" gives 3.
        val freshQty = newQtyStr.value.toIntOrNull() ?: 1
        val newItem = PosSaleItem(newManualItemId, newManualItemId, freshName, price = price, quantity = freshQty, barcode = newBarcode, imageUri = freshImg)

        withContext(Dispatchers.IO) { repository.addManualPosItem(newItem) }

        SyncWorker.enqueue(context)
        addToCart(context, itemSoldMsg, msgCannotAddMore, msgAdded, cartItems, newItem)
        Toast.makeText(context, msgSaveCartSync, Toast.LENGTH_SHORT).show()
        showAddManualDialog.value = false
    } finally { isProcessingManual.value = false }
}
