/*
 * Lays out a label from an item, a customer and a shipment, sends it to the label printer and
 * shows a toast with the result. The launched Job covers all three steps, so a caller can cancel
 * or await the whole print.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import com.melnovo.rs.Shipment
import com.melnovo.rs.print.LabelLayoutGenerator
import com.melnovo.rs.print.PrinterManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lays out the item's label (sender = customer, receiver = shipment) and sends it to the label
 * printer; a toast tells whether the printer took it.
 */
internal fun performPrintLabel(
    scope: CoroutineScope,
    context: Context,
    customer: Customer,
    shipment: Shipment,
    settings: State<CompanySettings>,
    item: QuoteItem,
): Job = scope.launch {
    // Layout runs on Dispatchers.Default so it stays off the caller's thread. settings.value is
    // read once here, so a settings change made after this point does not reach this label.
    val data = withContext(Dispatchers.Default) {
        LabelLayoutGenerator.generate(
            context, settings.value, item,
            customer.name, customer.address, customer.phone, customer.email,
            shipment.receiverName, shipment.receiverAddress, shipment.receiverPhone, shipment.id
        )
    }
    // printData's Boolean result alone decides which of the two toast strings shows.
    val printed = PrinterManager.printData(context, PrinterManager.PrinterType.LABEL, data)
    withContext(Dispatchers.Main) {
        // Toasts are shown from the main thread, so this switches to it whatever dispatcher the
        // scope uses.
        Toast.makeText(context, context.getString(if (printed) R.string.toast_label_printed else R.string.toast_connection_failed_is_printer_on), Toast.LENGTH_SHORT).show()
    }
}
