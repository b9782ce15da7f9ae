/*
 * Stores a vessel's new tracking number in the local database, then queues and posts the caller's
 * JSON as a "save_vessel" action. There is no try/catch here, so any exception reaches the caller.
 */
package com.melnovo.rs.shipments

import com.melnovo.rs.CargoVessel
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.localdb.VesselEntity
import org.json.JSONObject

internal suspend fun ShippingRepository.updateVesselTrackingNumber(vessel: CargoVessel, trackingNumber: String, json: JSONObject) {
    // Every field is copied from the vessel, and only the tracking number is replaced by the
    // argument.
    val updated = VesselEntity(vessel.id, vessel.type.name, vessel.bookingNumber, trackingNumber, vessel.originCity, vessel.originCountry, vessel.destinationCity, vessel.destinationCountry, vessel.shippingDate, vessel.deliveryDate, vessel.isTracking, vessel.createdAt)
    dao.insertVessels(listOf(updated))
    // The json argument is used as given, and nothing here checks that it carries the same
    // tracking number.
    dao.insertSyncAction(buildPendingSyncAction("save_vessel", json.toString()))
    SyncWorker.enqueue(context); sendPostRequest("save_vessel", json)
}
