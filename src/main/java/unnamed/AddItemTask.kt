/*
 * Saves a quote item to a shipment through the repository, then either prints a label or closes
 * the dialogs. invoke takes one of three paths: an update when the item being edited has the same
 * id as newItem, a split into single-quantity copies when quantity exceeds 1, or a plain add. Each
 * path ends with its own toast. Afterwards shouldClose decides the rest: when false, the last
 * saved item's label is printed; when true, the add dialog is hidden, the detail dialog is
 * reopened after an update, and itemToEdit is cleared.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import com.melnovo.rs.Shipment
import com.melnovo.rs.shipments.ShippingRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class AddItemTask(
    private val newItem: QuoteItem,
    private val repository: ShippingRepository,
    private val shipmentId: String,
    private val customerId: String,
    private val context: Context,
    private val shouldClose: Boolean,
    private val itemToEdit: MutableState<QuoteItem?>,
    private val coroutineScope: CoroutineScope,
    private val customer: Customer,
    private val shipment: Shipment,
    private val settings: State<CompanySettings>,
    private val showAddItemDialog: MutableState<Boolean>,
    private val showItemDetailDialog: MutableState<QuoteItem?>,
) {
    suspend operator fun invoke() {
        var itemToPrint: QuoteItem? = null

        val item = getItemToEdit(itemToEdit)

        // Both conditions are needed: an edited item whose id differs from newItem's is not an
        // update, so newItem is then saved as new and may be split.
        val isUpdate = item != null && item.id == newItem.id

        if (isUpdate) {

            // Updates go through the same addItemToShipment call as adds.
            itemToPrint = repository.addItemToShipment(shipmentId, customerId, newItem)
            Toast.makeText(context, context.getString(R.string.item_updated), Toast.LENGTH_SHORT)
                .show()

        } else if (newItem.quantity > 1) {

            // Split into single items, each with its own id and barcode
            val count = newItem.quantity
            // For example, quantity 3 gives three addItemToShipment calls, each with quantity 1, a
            // fresh UUID id and a fresh barcode.
            val individualItem = newItem.copy(quantity = 1)
            repeat(count) {

                val uniqueItem = individualItem.copy(
                    id = UUID.randomUUID().toString(),
                    barcode = generate12DigitBarcode()
                )
                // Each pass overwrites itemToPrint, so only the last copy's returned item can be
                // printed.
                itemToPrint = repository.addItemToShipment(shipmentId, customerId, uniqueItem)

            }
            Toast.makeText(
                context,
                context.getString(R.string.items_added_with_unique_barcodes, count),
                Toast.LENGTH_SHORT
            ).show()

        } else {

            // Quantities of 1 or less, including zero or negative, land here and are saved
            // unchanged.
            itemToPrint = repository.addItemToShipment(shipmentId, customerId, newItem)
            Toast.makeText(
                context,
                context.getString(R.string.item_added_name, newItem.name),
                Toast.LENGTH_SHORT
            ).show()

        }

        // No label is printed when the repository returned null.
        if (!shouldClose && itemToPrint != null) {
            performPrintLabel(
                coroutineScope,
                context,
                customer,
                shipment,
                settings,
                itemToPrint,
            )
        }

        if (shouldClose) {

            setShowAddItemDialog(showAddItemDialog, false)

            if (isUpdate) {

                // The detail dialog receives newItem, not the value the repository returned.
                setShowItemDetailDialog(showItemDetailDialog, newItem)

            }

            setItemToEdit(itemToEdit, null)

        }
    }
}
