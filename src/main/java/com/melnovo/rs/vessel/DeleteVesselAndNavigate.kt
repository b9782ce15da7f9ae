/*
 * Deletes a vessel through the repository, then clears the deleting and confirmation flags and
 * shows a toast with the result. The screen is left only when deletion succeeds.
 */
package com.melnovo.rs.vessel

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.melnovo.rs.CargoVessel
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

internal suspend fun deleteVesselAndNavigate(
    repository: ShippingRepository,
    vessel: CargoVessel,
    context: Context,
    navController: NavController,
    isDeleting: MutableState<Boolean>,
    showDeleteConfirmation: MutableState<Boolean>
) {
    val success = repository.deleteVessel(vessel.id)
    // Both flags are reset before the result is checked, so the dialog closes and the busy state
    // ends on success and failure alike.
    isDeleting.value = false
    showDeleteConfirmation.value = false
    if (success) {
        Toast.makeText(
            context,
            context.getString(R.string.vessel_deleted_success),
            Toast.LENGTH_SHORT,
        ).show()
        // On failure the user stays on this screen.
        navController.popBackStack()
    } else {
        Toast.makeText(
            context,
            context.getString(R.string.failed_to_delete_vessel),
            Toast.LENGTH_LONG,
        ).show()
    }
}
