package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.AppNotification
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.NotificationType
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.Shipment
import com.melnovo.rs.UserRole
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserAccount
import com.melnovo.rs.agency.AgentLocationAccess
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.operations.pos.PosSaleItem
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

// This file shows part of the ShippingRepository class: the requests that send missing-item,
// vessel, found-item and shipment changes to the server and to local storage.
// Members used here that are declared in other parts of the class:
//   private fun saveCachedItemsToFile(items: List<QuoteItem>)
//   private fun saveCachedManualItemsToFile(items: List<PosSaleItem>)
//   suspend fun sendPostRequest(action: String, jsonData: JSONObject): String
//   suspend fun fetchAllEmployees()
//   fun sendNotification(notification: AppNotification)
//   fun buildPendingSyncAction(actionType: String, payloadJson: String): PendingSyncActionEntity
//   fun getVesselById(vesselId: String): CargoVessel?
class ShippingRepository(private val context: Context) {
    private val dao: PgcDao = AppDatabase.getDatabase(context).pgcDao()
    
    private val _rawItems = MutableStateFlow<List<QuoteItem>>(emptyList())
    
    private val _userProfile = MutableStateFlow<UserProfile>(UserProfile())
    
    private val _employees = MutableStateFlow<List<UserAccount>>(emptyList())
    
    // --- POS MANUAL ITEMS ---
    private val _manualPosItems = MutableStateFlow<List<PosSaleItem>>(emptyList())
    private val repositoryScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun requestMissingItemApproval(
        shipmentId: String,
        itemId: String,
        itemName: String,
        requesterLocationId: String?,
        agentAccesses: List<AgentLocationAccess>
    ) {
        repositoryScope.launch {
            // Approvers are chosen from the cached employee list, so load it first when it is
            // empty; otherwise nobody would be notified.
            if (_employees.value.isEmpty()) fetchAllEmployees()
            
            val requester = _userProfile.value
            // Falls back to the email when both names are blank, e.g. "" and "" give " ", which
            // trims to "", so the email is used.
            val requesterName = "${requester.firstName} ${requester.lastName}".trim().ifBlank { requester.email }
            val requesterEmail = requester.email
            
            // Notify admins and managers that have global access or access to the requester's location
            val eligibleApprovers = _employees.value.filter { account ->
                account.role == UserRole.ADMIN || account.role == UserRole.MANAGER
            }.filter { approver ->
                val approverAccess = agentAccesses.find { it.userId == approver.id || it.userEmail == approver.email }
                (approverAccess?.hasGlobalAccess == true) || 
                (approverAccess?.locationId == requesterLocationId && requesterLocationId != null)
            }
            
            // An approver with no matching access record is skipped. When requesterLocationId is
            // null, only approvers with global access qualify. With no eligible approvers, no
            // notifications are sent, but the request document below is still written.
            eligibleApprovers.forEach { approver ->
                val notification = AppNotification(
                    id = UUID.randomUUID().toString(),
                    userEmail = approver.email,
                    title = "Missing Item Request",
                    message = "$requesterName requests permission to mark '$itemName' as missing for shipment $shipmentId.",
                    type = NotificationType.SYSTEM_ALERT,
                    actionLabel = "MISSING:$shipmentId:$itemId:$requesterEmail"
                )
                sendNotification(notification)
            }

            // Notifications go out before this write. A thrown error is only logged, so
            // notifications already sent stay sent.
            try {
                val db = FirebaseFirestore.getInstance()
                // A null location is stored as an empty string. The timestamp is set by the
                // server, not the device clock.
                val requestData = hashMapOf(
                    "shipmentId" to shipmentId,
                    "itemId" to itemId,
                    "itemName" to itemName,
                    "requesterEmail" to requesterEmail,
                    "requesterName" to requesterName,
                    "locationId" to (requesterLocationId ?: ""),
                    "status" to "PENDING",
                    "timestamp" to FieldValue.serverTimestamp()
                )
                // One request document per shipment item; a new request replaces the previous one
                db.collection("missing_requests").document("${shipmentId}_${itemId}").set(requestData)
            } catch (e: Exception) {
                Log.e("PGC_DELIVERY", "Failed to create Firestore missing request", e)
            }
        }
    }

    /**
     * Only vessel fields are sent; the vessel's items are added to the local cache only.
     */
    fun createVessel(vessel: CargoVessel) {
        val json = JSONObject().apply {
            put("id", vessel.id)
            put("type", vessel.type.name)
            put("booking_number", vessel.bookingNumber)
            put("tracking_number", vessel.trackingNumber)
            put("origin_city", vessel.originCity)
            put("origin_country", vessel.originCountry)
            put("destination_city", vessel.destinationCity)
            put("destination_country", vessel.destinationCountry)
            put("shipping_date", vessel.shippingDate)
        }
        
        repositoryScope.launch {
            // Appends without removing entries that have the same id, so creating the same vessel
            // twice caches its items twice.
            _rawItems.update { items -> items + vessel.items }
            saveCachedItemsToFile(_rawItems.value)

            // The change is stored as a pending sync action before the direct request, so it stays
            // queued for SyncWorker even if that request fails.
            dao.insertSyncAction(buildPendingSyncAction("create_vessel", json.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("create_vessel", json)
        }
    }

    fun updateVesselTrackingNumber(vesselId: String, trackingNumber: String) {
        // An unknown vessel id returns without changing the cache or sending anything.
        val vessel = getVesselById(vesselId) ?: return
        val json = JSONObject().apply {
            put("id", vessel.id)
            put("type", vessel.type.name)
            put("booking_number", vessel.bookingNumber)
            put("tracking_number", trackingNumber)
            put("origin_city", vessel.originCity)
            put("origin_country", vessel.originCountry)
            put("destination_city", vessel.destinationCity)
            put("destination_country", vessel.destinationCountry)
            put("shipping_date", vessel.shippingDate)
        }
        
        repositoryScope.launch {
            // Every cached item of this vessel is replaced by the vessel's own item list with the
            // new tracking number. Cached items missing from vessel.items are dropped.
            _rawItems.update { items ->
                items.filterNot { it.vesselId == vessel.id } + vessel.items.map { it.copy(trackingNumber = trackingNumber) }
            }
            saveCachedItemsToFile(_rawItems.value)

            dao.insertSyncAction(buildPendingSyncAction("update_vessel", json.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("update_vessel", json)
        }
    }

    fun reportItemFound(itemId: String) {
        val json = JSONObject().apply { put("id", itemId) }
        
        repositoryScope.launch {
            // Clears the missing-item report and any approval state so the item counts as present
            // again.
            _rawItems.update { items -> items.map { if (it.id == itemId) it.copy(reportedLocationId = "", isAwaitingApproval = false, approvalStatus = "") else it } }
            saveCachedItemsToFile(_rawItems.value)

            // POS items match on their own id or on originalItemId, so copies made from the
            // reported item are cleared as well.
            _manualPosItems.update { items -> items.map { 
                if (it.id == itemId || it.originalItemId == itemId) {
                    it.copy(reportedLocationId = "", approvalStatusString = "", isAwaitingApproval = false)
                } else it
            }}
            saveCachedManualItemsToFile(_manualPosItems.value)

            dao.insertSyncAction(buildPendingSyncAction("report_item_found", json.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("report_item_found", json)
        }
    }

    /**
     * Items are not part of the payload; they only enter the local cache with customer and vessel
     * data applied.
     */
    fun addShipmentToCustomerAndVessel(customerId: String, shipment: Shipment) {
        val json = JSONObject().apply {
            put("id", shipment.id)
            put("vessel_id", shipment.vesselId)
            put("customer_id", customerId)
            put("receiver_name", shipment.receiverName)
            put("receiver_address", shipment.receiverAddress)
            put("receiver_phone", shipment.receiverPhone)
            put("quote_price", shipment.quotePrice)
        }
        
        repositoryScope.launch {
            // If the vessel is not cached, each item keeps its own tracking number and destination
            // city.
            val itemsForShipment = shipment.items.map { item ->
                val vessel = _vessels.value.find { it.id == shipment.vesselId }
                item.copy(
                    customerId = customerId, customerName = shipment.receiverName, isPaid = shipment.isPaid,
                    trackingNumber = vessel?.trackingNumber ?: item.trackingNumber, destinationCity = vessel?.destinationCity ?: item.destinationCity
                )
            }
            _rawItems.update { items -> items + itemsForShipment }
            saveCachedItemsToFile(_rawItems.value)

            dao.insertSyncAction(buildPendingSyncAction("add_shipment_to_vessel", json.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("add_shipment_to_vessel", json)
        }
    }

}
