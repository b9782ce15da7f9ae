/*
 * Runs the agency office screens inside MainScreen through SignedInRig, with geocoding answered by
 * GeocoderStandIn. Each test checks both what the screen shows and what AgencyRepository holds
 * after a bridge round trip. The cases cover creating offices with and without an address match,
 * then searching, editing, deleting and opening reports. They also cover a save the bridge
 * refuses, agent assignment with location filtering, and the office poll before and after sign-in.
 * Each test gets a fresh rig, whose bridge is stopped after the test.
 */
package com.melnovo.rs.agency

import android.location.Address
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.localdb.AppDatabase
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.geocoder.GeocoderStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderStandIn::class], qualifiers = "w411dp-h891dp")
class AgencyOfficesTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A new rig per test instance means each test starts its own bridge, which stop() then shuts
     * down.
     */
    private val rig = SignedInRig(compose)

    @After fun stop() = rig.bridge.stop()

    private fun office(id: String, name: String, city: String) = AgencyLocation(id = id, name = name, city = city, country = "DR Congo", fullAddress = "1 Main St, $city")
    private fun seed(vararg offices: AgencyLocation) {
        rig.eventually { rig.agency.isDataReady.value } // the first poll is done, so it cannot overwrite these
        offices.forEach { rig.agency.createLocation(it, {}, {}) }
        // The exact size check means the bridge is expected to start with no offices, so only the
        // seeded ones are counted.
        rig.eventually { rig.agency.locations.value.size == offices.size }
    }

    @Test
    fun officesAreCreatedWithAddressSearchAndATypedAddressWhenNothingIsFound() {
        GeocoderStandIn.places["gombe"] = Address(Locale.US).apply {
            setAddressLine(0, "10 Bd du 30 Juin, Gombe, Kinshasa"); locality = "Kinshasa"; countryName = "DR Congo"; latitude = -4.30; longitude = 15.31
        }
        rig.start()
        rig.openDrawerEntry(R.string.nav_title_locations_map)
        rig.eventually { rig.shows(rig.str(R.string.title_agency_offices)) }

        rig.tapIcon(rig.str(R.string.content_desc_add_location))
        rig.eventually { rig.shows(rig.str(R.string.label_location_name)) }
        rig.type(rig.str(R.string.label_location_name), "Gombe Office")
        rig.type(rig.str(R.string.label_search_street_address), "Boulevard Gombe")
        rig.eventually { rig.shows("10 Bd du 30 Juin") }
        // Picking the suggestion supplies city and coordinates from that Address, which are
        // checked after both saves.
        rig.tap("10 Bd du 30 Juin")
        rig.tap(rig.str(R.string.btn_save))
        // The name field disappearing shows that the form closed after the save.
        rig.eventually { rig.shows("Gombe Office") && !rig.shows(rig.str(R.string.label_location_name)) }

        // A misspelt street finds nothing: the typed address is kept and the city typed by hand.
        rig.tapIcon(rig.str(R.string.content_desc_add_location))
        rig.eventually { rig.shows(rig.str(R.string.label_location_name)) }
        rig.type(rig.str(R.string.label_location_name), "Houston Office")
        rig.type(rig.str(R.string.label_search_street_address), "12 Huoston St")
        // With no suggestion picked, the city field must be filled by hand.
        rig.type(rig.str(R.string.label_city), "Houston")
        rig.tap(rig.str(R.string.btn_save))
        // Waiting for two offices makes sure the second save is in the repository before the
        // values are read.
        rig.eventually { rig.shows("Houston Office") && rig.agency.locations.value.size == 2 }

        val saved = rig.agency.locations.value.associateBy { it.name } // read back from the bridge after each save
        assertEquals("Kinshasa", saved.getValue("Gombe Office").city)
        // The latitude comes from the geocoder's Address, since none was typed.
        assertEquals(-4.30, saved.getValue("Gombe Office").latitude, 1e-9)
        assertEquals("12 Huoston St", saved.getValue("Houston Office").fullAddress)
        assertEquals("Houston", saved.getValue("Houston Office").city)
    }

    @Test
    fun officesAreSearchedEditedDeletedAndOpenTheirReports() {
        rig.start()
        seed(office("L1", "Kinshasa Office", "Kinshasa"), office("L2", "Houston Office", "Houston"))
        rig.openDrawerEntry(R.string.nav_title_locations_map)
        rig.eventually { rig.shows("Kinshasa Office") && rig.shows("Houston Office") }

        // A padded, upper-case query must still match Kinshasa Office, so the search trims the
        // query and ignores case.
        rig.type(rig.str(R.string.placeholder_search_agencies_cities), "  KINSHASA ")
        rig.eventually { !rig.shows("Houston Office") }
        rig.tapIcon(rig.str(R.string.content_desc_clear))
        rig.eventually { rig.shows("Houston Office") }

        rig.tap("Kinshasa Office")
        rig.eventually { rig.shows(rig.str(R.string.action_edit)) }
        rig.tap(rig.str(R.string.action_edit))
        rig.eventually { rig.shows(rig.str(R.string.title_edit_location)) }
        rig.type(rig.str(R.string.label_location_name), "Gombe Office")
        rig.tap(rig.str(R.string.btn_save))
        // Checking id L1 under the new name shows that the edit updated the office and did not add
        // another.
        rig.eventually { rig.agency.locations.value.any { it.id == "L1" && it.name == "Gombe Office" } && rig.shows("Gombe Office") }

        rig.tap("Houston Office")
        rig.eventually { rig.shows(rig.str(R.string.action_delete)) }
        rig.tap(rig.str(R.string.action_delete))
        // The repository list must be exactly L1, so the delete removed only Houston.
        rig.eventually { rig.agency.locations.value.map { it.id } == listOf("L1") && !rig.shows("Houston Office") }

        rig.tap("Gombe Office")
        rig.eventually { rig.shows(rig.str(R.string.action_view_reports)) }
        rig.tap(rig.str(R.string.action_view_reports))
        rig.eventually { rig.nav.currentBackStackEntry?.destination?.route == Screen.LocationReports.route }
        // The reports route carries the chosen office's id as locId.
        assertEquals("L1", rig.nav.currentBackStackEntry?.arguments?.getString("locId"))
    }

    @Test
    fun aSaveTheBridgeRefusesIsReportedAndNotQueued() {
        rig.start()
        rig.eventually { rig.agency.isDataReady.value }
        // Put back to pending elsewhere, the admin's session ends, so the bridge refuses the save.
        rig.post("admin_update_user", JSONObject().put("target_email", rig.email).put("registration_status", "PENDING"))
        var error: String? = null
        // Success is ignored and the failure message is recorded, so the wait below ends only on
        // the error path.
        rig.agency.createLocation(office("L1", "Kinshasa Office", "Kinshasa"), {}, { error = it })
        rig.eventually { error != null }
        assertEquals("Invalid or expired session, please log in again", error)
        // Reads the Room queue directly. A save the bridge refused must not be left among pending
        // actions.
        val queued = runBlocking { AppDatabase.getDatabase(rig.context).pgcDao().getPendingActions() }
        assertFalse(queued.any { it.actionType == "save_agency_location" })
    }

    @Test
    fun anAgentAssignedToAnOfficeSeesOnlyItsCityAndTheAssignmentIsLogged() {
        rig.start()
        seed(office("L1", "Lubumbashi Office", "Lubumbashi"))
        rig.openDrawerEntry(R.string.nav_title_locations_map)
        rig.eventually { rig.shows("Lubumbashi Office") }
        rig.tap("Lubumbashi Office")
        // The assign button's text is formatted with the admin's display name.
        rig.eventually { rig.shows(rig.str(R.string.action_assign_agent, "Admin")) }
        rig.tap(rig.str(R.string.action_assign_agent, "Admin"))
        // Assignment must show the admin's email on the office and add a log line naming the agent
        // and the office.
        rig.eventually { rig.shows(rig.email) && rig.shows(rig.str(R.string.log_agent_assigned, "Admin", "Lubumbashi Office")) }

        // T1 and T2 differ only in the city passed as the sixth argument, which the agent filter
        // compares with the assigned city.
        fun transfer(id: String, city: String) = MoneyTransfer(id, "P$id", "Ann", null, "DR Congo", city, "Bob", null, "DR Congo", "Kinshasa", 10.0, "01-01-2025", TransferStatus.PENDING)
        val transfers = listOf(transfer("T1", "Lubumbashi"), transfer("T2", "Houston"))
        // The email as typed in another case still finds the access; someone without one sees nothing.
        val access = LocationFilterHelper.getCurrentUserAccess(rig.email.uppercase(), rig.agency.agentAccesses.value)
        assertEquals("Lubumbashi", access?.assignedCity)
        assertFalse(access!!.hasGlobalAccess)
        // Only T1 is kept, since its city equals the assigned Lubumbashi.
        assertEquals(listOf("T1"), LocationFilterHelper.filterTransfersForAgent(transfers, access).map { it.transactionId })
        assertNull(LocationFilterHelper.getCurrentUserAccess("nobody@x.com", rig.agency.agentAccesses.value))
        // With no access the filter gives an empty list, not every transfer.
        assertEquals(emptyList<MoneyTransfer>(), LocationFilterHelper.filterTransfersForAgent(transfers, null))
    }

    @Test
    fun theOfficePollWaitsForASessionThenBringsTheBridgesOffices() {
        rig.start()
        rig.eventually { rig.agency.isDataReady.value }
        // Saved from another device, so no fetch of this one is under way when logging out clears its cache.
        listOf("L1" to "Kinshasa", "L2" to "Houston").forEach { (id, city) -> rig.post("save_agency_location", JSONObject().put("id", id).put("name", "$city Office").put("city", city)) }
        // After logout, a repository created without a session must load nothing. Two seconds
        // later it is still not ready and its list is empty.
        rig.repository.logout()
        val agency = AgencyRepository(rig.context)
        Thread.sleep(2_000)
        assertFalse(agency.isDataReady.value)
        assertEquals(emptyList<AgencyLocation>(), agency.locations.value)

        rig.signIn()
        // Signing in lets that same repository's poll bring both offices. The ids are sorted so
        // the order of arrival does not matter.
        rig.eventually { agency.isDataReady.value && agency.locations.value.map { it.id }.sorted() == listOf("L1", "L2") }
    }
}
