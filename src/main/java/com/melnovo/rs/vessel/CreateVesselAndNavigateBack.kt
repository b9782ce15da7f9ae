package com.melnovo.rs.vessel

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavController
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

/**
 * Creation runs first, so if createVessel throws, no toast is shown and the screen is not left.
 */
fun createVesselAndNavigateBack(
    repository: ShippingRepository,
    newVessel: CargoVessel,
    context: Context,
    navController: NavController
) {
    // Add the carrier
    repository.createVessel(newVessel)

    // Show a short toast
    Toast.makeText(
        context,
        context.getString(R.string.route_created_success),
        Toast.LENGTH_SHORT
    ).show()

    // Go back to the previous screen
    navController.popBackStack()
}
