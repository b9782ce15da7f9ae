/*
 * Stores a tracking number for the vessel by passing the vessel's id to the repository.
 */
package com.melnovo.rs.vessel

import com.melnovo.rs.CargoVessel
import com.melnovo.rs.shipments.ShippingRepository

internal fun saveTrackingNumber(
    repository: ShippingRepository,
    vessel: CargoVessel,
    trackingNumber: String
) {
    repository.updateVesselTrackingNumber(vessel.id, trackingNumber)
}
