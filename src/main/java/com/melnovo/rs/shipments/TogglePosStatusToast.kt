/*
 * Sends the chosen POS flag for one shipment to the repository, then shows a toast whose message
 * follows that same flag.
 */
package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import com.melnovo.rs.R
import com.melnovo.rs.Shipment

/**
 * Toggles POS inclusion flag for this shipment.
 */
internal class TogglePosStatusToast(
    private val repository: ShippingRepository,
    private val shipment: Shipment,
    private val checked: Boolean,
    private val context: Context,
) {
    suspend fun run() {
        repository.toggleShipmentPosStatus(shipment.id, checked)
        Toast.makeText(
            context,
            context.getString(
                if (checked) {
                    // A checked value of true picks the added message and false the removed one;
                    // the text reflects the requested state, not a value read back.
                    R.string.toast_added_to_pos
                } else {
                    R.string.toast_removed_from_pos
                },
            ),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
