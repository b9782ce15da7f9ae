/*
 * Saves a shipment locally under the given customer, records a "save_shipment" sync action built
 * from the JSON, schedules the sync worker and then posts the same JSON straight away. It runs as
 * a no-argument suspending function, and the steps go in a fixed order: the local insert, then the
 * queued action, then the worker, then the request.
 */
package com.melnovo.rs.shipments

import com.melnovo.rs.Shipment
import com.melnovo.rs.localdb.ShipmentEntity
import com.melnovo.rs.localdb.SyncWorker
import org.json.JSONObject

internal class AddShipmentToCustomerAndVesselAction(
    private val shipment: Shipment,
    private val customerId: String,
    private val repository: ShippingRepository,
    private val json: JSONObject
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Missing optional fields become 0.0 or empty strings. For example, a null quotePrice is
        // stored as 0.0. The customerId comes from the constructor, not from the shipment.
        val entity = ShipmentEntity(
            id = shipment.id,
            vesselId = shipment.vesselId,
            customerId = customerId,
            receiverName = shipment.receiverName,
            receiverAddress = shipment.receiverAddress,
            receiverPhone = shipment.receiverPhone,
            quotePrice = shipment.quotePrice ?: 0.0,
            isDelivered = shipment.isDelivered,
            sentToPos = shipment.sentToPos,
            invoicePdfUrl = shipment.invoicePdfUrl ?: "",
            deliveredBy = shipment.deliveredBy ?: "",
            deliveredAt = shipment.deliveredAt ?: "",
            paidInFullDate = shipment.paidInFullDate ?: "",
            signatureUrl = shipment.deliverySignatureUrl ?: "",
            createdAt = shipment.createdAt
        )
        repository.dao.insertShipments(listOf(entity))
        
        // This is recorded before the POST below, so the queued action and the local row already
        // exist if that request throws.
        val actionId = repository.buildPendingSyncAction("save_shipment", json.toString())
        repository.dao.insertSyncAction(actionId)
        
        SyncWorker.enqueue(repository.context)
        repository.sendPostRequest("save_shipment", json)
    }
}
