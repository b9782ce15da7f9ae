/*
 * Creates a vessel in the same order as the shipment action: insert it locally, queue a
 * "save_vessel" sync action from the JSON, schedule the sync worker, then post the JSON directly.
 */
package com.melnovo.rs.shipments

import com.melnovo.rs.CargoVessel
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.localdb.VesselEntity
import org.json.JSONObject

internal class CreateVesselAction(
    private val vessel: CargoVessel,
    private val repository: ShippingRepository,
    private val json: JSONObject
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The type is stored through its name, and the other fields are copied as they are, with
        // no defaults.
        val entity = VesselEntity(
            id = vessel.id,
            type = vessel.type.name,
            bookingNumber = vessel.bookingNumber,
            trackingNumber = vessel.trackingNumber,
            originCity = vessel.originCity,
            originCountry = vessel.originCountry,
            destinationCity = vessel.destinationCity,
            destinationCountry = vessel.destinationCountry,
            shippingDate = vessel.shippingDate,
            deliveryDate = vessel.deliveryDate,
            isTracking = vessel.isTracking,
            createdAt = vessel.createdAt
        )
        repository.dao.insertVessels(listOf(entity))
        
        // This runs before the direct POST, so the queued action survives if the request fails.
        val actionId = repository.buildPendingSyncAction("save_vessel", json.toString())
        repository.dao.insertSyncAction(actionId)
        
        SyncWorker.enqueue(repository.context)
        repository.sendPostRequest("save_vessel", json)
    }
}
