/*
 * Deletes an item from a shipment by its id, shows a toast with the item's name, then clears the
 * detail dialog.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

internal class DeleteItemTask(
    private val shipmentId: String?,
    private val repository: ShippingRepository,
    private val item: QuoteItem,
    private val context: Context,
    private val showItemDetailDialog: MutableState<QuoteItem?>,
) {
    suspend operator fun invoke() {

        // With a null shipmentId nothing happens: no delete, no toast and no dialog change.
        if (shipmentId != null) {

            repository.deleteItemFromShipment(shipmentId, item.id)
            Toast.makeText(
                context,
                context.getString(R.string.item_deleted_name, item.name),
                Toast.LENGTH_SHORT
            ).show()
            setShowItemDetailDialog(showItemDetailDialog, null)

        }
    }
}
