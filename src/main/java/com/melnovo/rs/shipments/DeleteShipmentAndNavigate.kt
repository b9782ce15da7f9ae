/*
 * Deletes one shipment through the repository, clears the deleting and confirmation flags, and
 * reports the outcome in a toast; only a successful delete pops the navigation back stack.
 */
package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.melnovo.rs.R
import com.melnovo.rs.Shipment

/**
 * Deletes the shipment, closes the delete confirmation and navigates back on success.
 */
internal class DeleteShipmentAndNavigate(
    private val repository: ShippingRepository,
    private val shipment: Shipment,
    private val context: Context,
    private val navController: NavController,
    private val isDeleting: MutableState<Boolean>,
    private val showDeleteConfirmation: MutableState<Boolean>,
) {
    suspend fun run() {
        val success = repository.deleteShipment(shipment.id)
        // Both flags are reset whatever the result, so a failed delete still closes the
        // confirmation and ends the progress state.
        isDeleting.value = false
        showDeleteConfirmation.value = false
        if (success) {
            Toast.makeText(
                context,
                context.getString(R.string.shipment_deleted_successfully),
                Toast.LENGTH_SHORT,
            ).show()
            // The screen is left only on success; on failure the user stays here and sees a longer
            // toast.
            navController.popBackStack()
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.failed_to_delete_shipment),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
