/*
 * Room data access for the local cache tables and the queue of pending sync actions. Readers
 * observe whole tables as Flows, while suspend methods insert, upsert and delete rows by id or
 * tracking number. Vessels go through upsert and the other tables use REPLACE on conflict.
 * clearUserScopedData empties the queue and then every cached table in one transaction, and the
 * queue is read oldest first, either for all owners or for one owner email.
 */
package com.melnovo.rs.localdb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PgcDao {
    // App Logic Support
    @Query("SELECT * FROM vessels")
    fun getAllVesselsFlow(): Flow<List<VesselEntity>>
    /**
     * Each table Flow re-emits the whole table whenever Room sees that table change, and row order
     * is not fixed because there is no ORDER BY.
     */
    @Query("SELECT * FROM shipments")
    fun getAllShipmentsFlow(): Flow<List<ShipmentEntity>>
    @Query("SELECT * FROM customers")
    fun getAllCustomersFlow(): Flow<List<CustomerEntity>>
    @Query("SELECT * FROM agency_locations")
    fun getAllAgencyLocationsFlow(): Flow<List<AgencyLocationEntity>>

    @Query("SELECT * FROM agent_location_access")
    fun getAllAgentAccessFlow(): Flow<List<AgentLocationAccessEntity>>

    /**
     * In event order, as the server list is sorted; equal orders keep the order they were stored in.
     */
    @Query("SELECT * FROM tracking_events WHERE trackingNumber = :trackingNumber ORDER BY eventOrder ASC, localId ASC")
    suspend fun getTrackingEvents(trackingNumber: String): List<TrackingEventEntity>

    // Batch Inserts
    // Upsert, not REPLACE: REPLACE deletes the old row first, which cascades to its shipments.
    @Upsert
    suspend fun insertVessels(vessels: List<VesselEntity>)

    /**
     * REPLACE deletes a conflicting row before inserting the new one, so the stored row is fully
     * overwritten rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertShipments(shipments: List<ShipmentEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCustomers(customers: List<CustomerEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAgencyLocations(locations: List<AgencyLocationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAgentAccesses(accesses: List<AgentLocationAccessEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrackingEvents(events: List<TrackingEventEntity>)

    /**
     * Single-row form of insertVessels, which upserts for the same reason.
     */
    @Upsert
    suspend fun insertVessel(vessel: VesselEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertShipment(shipment: ShipmentEntity)

    /**
     * Matches on id and leaves the carrier's tracking_events rows in place;
     * deleteTrackingEvents removes those.
     */
    @Query("DELETE FROM shipments WHERE id = :shipmentId")
    suspend fun deleteShipment(shipmentId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCustomer(customer: CustomerEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAgencyLocation(location: AgencyLocationEntity)

    /**
     * Like the other deletes by id, an unknown id removes nothing and raises no error.
     */
    @Query("DELETE FROM agency_locations WHERE id = :locationId")
    suspend fun deleteAgencyLocation(locationId: String)

    @Query("DELETE FROM customers WHERE id = :customerId")
    suspend fun deleteCustomer(customerId: String)

    @Query("DELETE FROM vessels WHERE id = :vesselId")
    suspend fun deleteVessel(vesselId: String)

    /**
     * Removes every event of one tracking number and is the counterpart to deleteShipment.
     */
    @Query("DELETE FROM tracking_events WHERE trackingNumber = :trackingNumber")
    suspend fun deleteTrackingEvents(trackingNumber: String)

    // Clear All
    @Query("DELETE FROM vessels")
    suspend fun clearAllVessels()
    @Query("DELETE FROM shipments")
    suspend fun clearAllShipments()

    @Query("DELETE FROM customers")
    suspend fun clearAllCustomers()

    @Query("DELETE FROM agency_locations")
    suspend fun clearAllAgencyLocations()

    @Query("DELETE FROM agent_location_access")
    suspend fun clearAllAgentAccesses()

    @Query("DELETE FROM tracking_events")
    suspend fun clearAllTrackingEvents()

    @Transaction
    suspend fun clearCachedUserData() {
        clearAllTrackingEvents()
        clearAllAgentAccesses()
        clearAllAgencyLocations()
        clearAllShipments()
        clearAllVessels()
        clearAllCustomers()
    }

    @Query("DELETE FROM pending_sync_actions")
    suspend fun clearAllSyncActions()

    /**
     * Unlike clearCachedUserData, this also drops every queued sync action, and all seven deletes
     * run in one transaction.
     */
    @Transaction
    suspend fun clearUserScopedData() {
        clearAllSyncActions()
        clearCachedUserData()
    }

    /**
     * A localId of 0 lets Room generate a new id, while an existing localId replaces that queued
     * action.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSyncAction(action: PendingSyncActionEntity)

    /**
     * Oldest timestamp comes first, and actions with equal timestamps come back in no guaranteed
     * order.
     */
    @Query("SELECT * FROM pending_sync_actions ORDER BY timestamp ASC")
    suspend fun getPendingActions(): List<PendingSyncActionEntity>

    @Query("SELECT * FROM pending_sync_actions WHERE ownerEmail = :ownerEmail ORDER BY timestamp ASC")
    suspend fun getPendingActionsForOwner(ownerEmail: String): List<PendingSyncActionEntity>

    // The pending action table keeps no failure state
    @Query("SELECT * FROM pending_sync_actions WHERE 0")
    suspend fun getFailedSyncActions(): List<PendingSyncActionEntity>

    /**
     * Writes timestamp back unchanged, so the row keeps its place in the oldest-first reads.
     */
    @Query("UPDATE pending_sync_actions SET timestamp = timestamp WHERE localId = :id")
    suspend fun markSyncActionFailed(id: Int)

    /**
     * A localId that is not queued deletes nothing.
     */
    @Query("DELETE FROM pending_sync_actions WHERE localId = :id")
    suspend fun deleteSyncAction(id: Int)
}
