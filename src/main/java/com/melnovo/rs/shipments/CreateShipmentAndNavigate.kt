/*
 * Saves a new shipment through the repository, shows a long toast with the shipment and vessel
 * ids, then opens that shipment's detail screen. Navigation pops the current destination
 * inclusively, or the customer detail route when there is none, so Back skips it. The toast and
 * navigation run only if the save doesn't throw.
 */
package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavController
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.Shipment

suspend fun createShipmentAndNavigate(
    repository: ShippingRepository,
    customerId: String,
    newShipment: Shipment,
    context: Context,
    shipmentId: String,
    vesselToUse: CargoVessel,
    navController: NavController
) {
    repository.addShipmentToCustomerAndVessel(customerId, newShipment)
    Toast.makeText(
        context,
        context.getString(R.string.shipment_created_and_linked, shipmentId, vesselToUse.id),
        Toast.LENGTH_LONG
    ).show()
    navController.navigate(Screen.ShipmentDetail.createRoute(shipmentId)) {
        popUpTo(navController.currentDestination?.route ?: Screen.CustomerDetail.route) {
            inclusive = true
        }
    }
}
