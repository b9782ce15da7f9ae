package com.melnovo.rs.shipments

import android.content.Context
import com.melnovo.rs.Customer
import com.melnovo.rs.NotificationType
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserRole
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.localdb.PgcDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShippingRepository(private val context: Context) {
   private val dao: PgcDao = AppDatabase.getDatabase(context).pgcDao()
    
    private val _userProfile = MutableStateFlow(UserProfile())
   /**
    * SupervisorJob keeps the scope alive when one launched update throws, so later updates can
    * still run.
    */
   private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
   

   

     /**
      * Returns at once; the local write, queued sync action and request all run later on the IO
      * scope, so callers cannot wait for them or see their errors.
      */
     fun toggleShipmentPosStatus(shipmentId: String, sentToPos: Boolean) {
        // 1. Update the local shipment first
          repositoryScope.launch {
            updateLocalShipment(shipmentId) {
                it.copy(sentToPos = sentToPos)
            }
            
            val data = JSONObject().apply {
                put("id", shipmentId)
                // The flag goes out as 1 or 0, not as a JSON boolean.
                put("sent_to_pos", if (sentToPos) 1 else 0)
            }
            // The action is written to the local sync queue and the worker enqueued before the
            // direct request is sent, so the change is recorded even if that request never
            // completes.
            dao.insertSyncAction(buildPendingSyncAction("update_shipment_pos_status", data.toString()))
            com.melnovo.rs.localdb.SyncWorker.enqueue(context)
            // 2. Sync to Cloud
            sendPostRequest("update_shipment_pos_status", data)
        }
    }

     fun updateCustomer(customer: Customer) {
        // 1. Save the customer locally first
          repositoryScope.launch {
            // Arguments are positional, so they must follow the entity's field order.
            dao.insertCustomer(com.melnovo.rs.localdb.CustomerEntity(customer.id, customer.name, customer.email, customer.phone, customer.address))
            
            val data = JSONObject().apply {
                put("id", customer.id)
                put("name", customer.name)
                put("email", customer.email)
                put("phone", customer.phone)
                put("address", customer.address)
            }
            dao.insertSyncAction(buildPendingSyncAction("save_customer", data.toString()))
            com.melnovo.rs.localdb.SyncWorker.enqueue(context)
            // 2. Sync to Cloud
            sendPostRequest("save_customer", data)
        }
    }

   /**
    * Returns true whenever every step finishes; a failure in any step throws instead of returning
    * false.
    */
   suspend fun deleteCustomer(customerId: String): Boolean {
  return  withContext(Dispatchers.IO) {
       
       dao.deleteCustomer(customerId)
        val data = JSONObject().apply { put("id", customerId) }
        dao.insertSyncAction(buildPendingSyncAction("delete_customer", data.toString()))
        com.melnovo.rs.localdb.SyncWorker.enqueue(context)
       sendPostRequest("delete_customer", data)
       
       // Notify Admin when any customer is deleted
        val currentUser = _userProfile.value
        // A missing last name leaves a trailing space that trim removes, e.g. "A " becomes "A"; if
        // both names are blank, the email is used.
        val userName = "${currentUser.firstName} ${currentUser.lastName}".trim().ifBlank { currentUser.email }
        notifyRole(UserRole.ADMIN, "Customer Deleted", "Customer (ID: $customerId) was permanently deleted by $userName.", NotificationType.SYSTEM_ALERT, customerId)
       
        true
    }
        
    }

    suspend fun deleteShipment(shipmentId: String): Boolean {
        return withContext(Dispatchers.IO) {
            dao.deleteShipment(shipmentId)
            val data = JSONObject().apply { put("id", shipmentId) }
            dao.insertSyncAction(buildPendingSyncAction("delete_shipment", data.toString()))
            com.melnovo.rs.localdb.SyncWorker.enqueue(context)
            sendPostRequest("delete_shipment", data)
            
            // Notify Admin when any shipment is deleted
            val currentUser = _userProfile.value
            val userName = "${currentUser.firstName} ${currentUser.lastName}".trim().ifBlank { currentUser.email }
            notifyRole(UserRole.ADMIN, "Shipment Deleted", "Shipment (ID: $shipmentId) was deleted by $userName.", NotificationType.SYSTEM_ALERT, shipmentId)
            
            true
        }
    }
    
    suspend fun deleteVessel(vesselId: String): Boolean {
        return withContext(Dispatchers.IO) {
            dao.deleteVessel(vesselId)
            val data = JSONObject().apply { put("id", vesselId) }
            dao.insertSyncAction(buildPendingSyncAction("delete_vessel", data.toString()))
            com.melnovo.rs.localdb.SyncWorker.enqueue(context)
            sendPostRequest("delete_vessel", data)
            
            // Notify Admin when any vessel is deleted
            val currentUser = _userProfile.value
            val userName = "${currentUser.firstName} ${currentUser.lastName}".trim().ifBlank { currentUser.email }
            notifyRole(UserRole.ADMIN, "Vessel Deleted", "A vessel (ID: $vesselId) was deleted by $userName.", NotificationType.VESSEL_DELETED, vesselId)
            
            true
        }
    }
    
}
