/*
 * Checks the Room DAO on an in-memory AppDatabase, covering vessel rows, shipments linked to them
 * by a foreign key, tracking events, customers and queued sync actions. Each step writes through
 * the DAO and reads back through a flow's first value or a direct query, so every rule is seen in
 * stored results.
 */
package com.melnovo.rs.localdb

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PgcDaoTest {
    /**
     * Only the id and tracking number vary; the other columns are fixed values.
     */
    private fun vessel(id: String, tn: String) =
        VesselEntity(id, "CONTAINER", "B-$id", tn, "Houston", "USA", "Kinshasa", "DRC", "2025-01-02", null, true, "2025-01-01")
    private fun shipment(id: String, vesselId: String) =
        ShipmentEntity(id, vesselId, "c1", "Ann", "1 Road", "555", 40.0, false)
    /**
     * All events are for tracking number TN1; the order number also sets the date and description.
     */
    private fun event(order: Int) = TrackingEventEntity(trackingNumber = "TN1", date = "d$order", location = "L", description = "e$order", eventOrder = order, containerNumber = "C1")

    @Test
    fun carrierShipmentsEventsAndCustomersRoundTripUnderTheForeignKeyRules() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
        val dao = db.pgcDao()
        // Two new carriers without a tracking number live side by side.
        dao.insertVessels(listOf(vessel("v1", "TN1"), vessel("v2", ""), vessel("v3", "")))
        dao.insertShipments(listOf(shipment("s1", "v1"), shipment("s2", "v1"), shipment("s3", "v2")))
        // The shipment names a vessel id that does not exist, so the foreign key check throws.
        assertThrows(SQLiteConstraintException::class.java) { runBlocking { dao.insertShipment(shipment("s4", "nope")) } }
        dao.insertTrackingEvents(listOf(event(2), event(0), event(1)))
        // Events come back sorted by eventOrder, not in the insert order 2, 0, 1.
        assertEquals(listOf("e0", "e1", "e2"), dao.getTrackingEvents("TN1").map { it.description })

        dao.insertCustomer(CustomerEntity("c1", "Ann", "a@x.com", "555", "1 Road"))
        // A second insert with the same id replaces the first row, so one customer, with the newer
        // name, remains.
        dao.insertCustomer(CustomerEntity("c1", "Ann B", "a@x.com", "555", "2 Road"))
        assertEquals(listOf("Ann B"), dao.getAllCustomersFlow().first().map { it.name })

        // Setting a tracking number rewrites the carrier row but keeps its shipments.
        dao.insertVessel(vessel("v1", "TN9"))
        // Still three vessels: v1's row is rewritten in place, not added as a fourth.
        assertEquals(3, dao.getAllVesselsFlow().first().size)
        // All three shipments survive rewriting v1, including s1 and s2, which point at it.
        assertEquals(listOf("s1", "s2", "s3"), dao.getAllShipmentsFlow().first().map { it.id }.sorted())

        dao.deleteShipment("s1")
        dao.deleteCustomer("c1")
        dao.deleteVessel("v1") // cascades to s2; tracking events stay until deleteTrackingEvents
        // s1 was deleted directly and s2 went with v1, leaving only s3 on v2.
        assertEquals(listOf("s3"), dao.getAllShipmentsFlow().first().map { it.id })
        assertEquals(0, dao.getAllCustomersFlow().first().size)
        assertEquals(3, dao.getTrackingEvents("TN1").size)
        dao.deleteTrackingEvents("TN1")
        assertEquals(0, dao.getTrackingEvents("TN1").size)

        // Queued actions replay oldest first.
        dao.insertSyncAction(PendingSyncActionEntity(actionType = "b", payloadJson = "{}", timestamp = 2, ownerEmail = "ann@x.com"))
        dao.insertSyncAction(PendingSyncActionEntity(actionType = "a", payloadJson = "{}", timestamp = 1, ownerEmail = "ann@x.com"))
        // Results come back in ascending timestamp, so "a" (1) comes before "b" (2) though it was
        // inserted later.
        assertEquals(listOf("a", "b"), dao.getPendingActionsForOwner("ann@x.com").map { it.actionType })
        db.close()
    }
}
