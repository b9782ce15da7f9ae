package com.melnovo.rs.notifications

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.melnovo.rs.Customer
import com.melnovo.rs.NotificationType
import com.melnovo.rs.R
import com.melnovo.rs.UserRole
import com.melnovo.rs.agency.AgencyLocation
import com.melnovo.rs.agency.SignedInRig
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.localdb.PendingSyncActionEntity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InboxAndSyncTest {
    /**
     * The rule hosts a plain ComponentActivity, and the rig puts the app's content into it.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig = SignedInRig(compose)

    /**
     * The bridge stops after every test, so the next test starts from empty data.
     */
    @After fun stop() = rig.bridge.stop()

    /** The admin's notifications as the bridge holds them, by title. */
    private fun inbox() = rig.post("get_notifications", JSONObject().put("targetUserId", rig.email)).getJSONArray("notifications")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("title") } }

    @Test
    fun theInboxListsWhatTheAppFansOutAndMarksReadDeletesAndClears() {
        // Fanning out to ADMIN stores rows for the signed-in admin. No AGENT account exists, so
        // "Nobody" should land nowhere. The wait requires exactly the two admin titles.
        rig.start()
        rig.repository.notifyRole(UserRole.ADMIN, "Task one", "First", NotificationType.TASK_ASSIGNED, "t1")
        rig.repository.notifyRole(UserRole.AGENT, "Nobody", "No agent exists", NotificationType.TASK_ASSIGNED, "t0")
        rig.repository.notifyRole(UserRole.ADMIN, "Task two", "Second", NotificationType.TASK_APPROVED, "t2")
        rig.eventually { inbox().keys == setOf("Task one", "Task two") }

        rig.openDrawerEntry(R.string.nav_title_notification_hub)
        rig.eventually { rig.shows("Task one") && rig.shows("Task two") }
        assertFalse(rig.shows("Nobody"))

        // Opening an entry is expected to set isRead to 1 on the bridge, not only on screen.
        rig.tap("Task one")
        rig.eventually { inbox()["Task one"]?.optInt("isRead") == 1 }
        // Every row has its own delete icon, so the match is narrowed to the one inside the row
        // that shows "Task two".
        compose.onNode(hasContentDescription(rig.str(R.string.action_delete)) and hasAnyAncestor(hasText("Task two"))).performClick()
        rig.eventually { !rig.shows("Task two") && inbox().keys == setOf("Task one") }
        rig.tapIcon(rig.str(R.string.clear))
        rig.eventually { rig.shows(rig.str(R.string.no_notifications)) && inbox().isEmpty() }
    }

    @Test
    fun pullingTheInboxDownBringsWhatArrivedMeanwhile() {
        rig.start()
        rig.openDrawerEntry(R.string.nav_title_notification_hub)
        rig.eventually { rig.shows(rig.str(R.string.no_notifications)) }
        rig.post("save_notification", JSONObject().put("id", "n9").put("targetUserId", rig.email).put("title", "Fresh news")
            .put("message", "Sent from another device").put("type", "SYSTEM_ALERT").put("timestamp", System.currentTimeMillis()))
        // The node with the scroll-to-index action is the inbox list. Swiping it down triggers the
        // refresh that fetches n9.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        rig.eventually { rig.shows("Fresh news") }
    }

    @Test
    fun writesMadeWhileTheBridgeIsDownWaitInTheQueueAndReplayWhenItIsBack() {
        rig.start()
        val dao = AppDatabase.getDatabase(rig.context).pgcDao()
        // A row queued by another account on this device is not this account's to send.
        runBlocking { dao.insertSyncAction(PendingSyncActionEntity(actionType = "save_customer", payloadJson = "{\"id\":\"X\"}", ownerEmail = "other@x.com")) }
        System.setProperty("rs.bridge.url", "http://127.0.0.1:9/bridge")
        rig.repository.createCustomer(Customer("C1", "Ann Lee", "ann@x.com", "555-1", "1 Road"))
        rig.agency.createLocation(AgencyLocation(id = "L1", name = "Offline Office", city = "Kinshasa"), {}, {})
        // The two queued rows belong to the signed-in email. The new location already shows in
        // local state before any sync.
        rig.eventually { runBlocking { dao.getPendingActionsForOwner(rig.email) }.size == 2 && rig.agency.locations.value.any { it.id == "L1" } }
        assertEquals(0, rig.post("fetch_all", JSONObject()).getJSONObject("data").getJSONArray("customers").length())

        System.setProperty("rs.bridge.url", rig.bridge.url)
        val work = WorkManager.getInstance(rig.context)
        // The work list is fetched again on every pass because the sync can be enqueued again.
        // Each unfinished run gets its constraints met until every run has finished.
        rig.eventually {
            work.getWorkInfosForUniqueWork("PGCSyncWorker").get().filter { !it.state.isFinished }
                .forEach { WorkManagerTestInitHelper.getTestDriver(rig.context)!!.setAllConstraintsMet(it.id) }
            work.getWorkInfosForUniqueWork("PGCSyncWorker").get().all { it.state.isFinished }
        }
        // Only the row owned by the other account is left, so the replay sent and removed just
        // this account's two rows.
        assertEquals(listOf("other@x.com"), runBlocking { dao.getPendingActions() }.map { it.ownerEmail })
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosForUniqueWork("PGCSyncWorker").get().last().state)

        // Refreshing pulls back the customer the replay wrote, so the list below can show it.
        runBlocking { rig.repository.refreshAllData() }
        compose.onAllNodes(hasText(rig.str(R.string.nav_title_customers)) and hasClickAction())[0].performClick() // the list the app shows
        rig.eventually { rig.shows("ANN LEE") } // the list shows names in capitals
        // The location created offline reached the bridge through the same replay.
        assertEquals("Offline Office", rig.post("fetch_agency_data", JSONObject()).getJSONObject("data").getJSONArray("locations").getJSONObject(0).getString("name"))
    }
}
