/*
 * Saves an edited item with addItemToShipment, then puts the updated item into the detail dialog
 * state.
 */
package unnamed

import androidx.compose.runtime.MutableState
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.shipments.ShippingRepository

internal class UpdateItemTask(
    private val shipmentId: String?,
    private val customerId: String?,
    private val repository: ShippingRepository,
    private val updatedItem: QuoteItem,
    private val showItemDetailDialog: MutableState<QuoteItem?>,
) {
    suspend operator fun invoke() {

        // Both ids must be non-null; otherwise neither the save nor the dialog update happens.
        if (shipmentId != null) {
            if (customerId != null) {

                repository.addItemToShipment(shipmentId, customerId, updatedItem)
                setShowItemDetailDialog(showItemDetailDialog, updatedItem)

            }
        }
    }
}
