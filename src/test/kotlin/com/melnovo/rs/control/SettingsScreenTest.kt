/*
 * Drives the Settings screen end to end through ShipmentsRig. Each value is checked in the backend
 * reached by rig.post and rig.rows, and at the end in a new ShippingRepository built as on the
 * next start. Each section is opened by its edit button, filled by replacing field text and saved.
 * The test then waits on the stored data, not on the screen, before it moves to the next section.
 */
package com.melnovo.rs.control

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import com.melnovo.rs.AppPermission
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.shipments.ShipmentsRig
import com.melnovo.rs.shipments.ShippingRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.printer.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Installs the keystore before the rig starts. Being lazy, both steps wait until the rig is
     * first used in the test body, after the compose rule has started the activity.
     */
    private val rig by lazy { AndroidKeyStoreStandIn.install(); ShipmentsRig(compose).start() }

    /**
     * Stops the rig after each test; reading rig here also starts it if the test never did.
     */
    @After fun stop() = rig.stop()

    private fun field(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    /**
     * Scrolls first, since the sections further down need not be on screen.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()

    @Test
    fun settingsAreSavedAndReadBack() {
        compose.runOnUiThread { rig.nav.navigate(Screen.Settings.route) }
        rig.waitForText(AppPermission.SETTINGS_APP_LANGUAGE.label)

        // Company details.
        tap(compose.onAllNodesWithText(rig.text(R.string.action_edit))[0])
        field(rig.text(R.string.settings_company_name), "Acme Cargo")
        field(rig.text(R.string.label_city), "Houston")
        rig.click(rig.text(R.string.btn_save))
        // company_settings sits inside "data" of the fetch_all reply. optJSONObject keeps the
        // check false, not throwing, while that section is missing.
        rig.waitUntil { rig.post("fetch_all", org.json.JSONObject()).getJSONObject("data").optJSONObject("company_settings")?.optString("company_city") == "Houston" }

        // Preset prices: a price that is no number is left out.
        tap(compose.onAllNodesWithText(rig.text(R.string.action_edit))[1])
        field("Box/Case", "25")
        field("Barrel", "abc")
        rig.click(rig.text(R.string.btn_save))
        // The stored rows must equal exactly one pair, so a Barrel row at any price would keep
        // this wait from passing.
        rig.waitUntil { rig.rows("prices").map { it.optString("item") to it.optDouble("price") } == listOf("Box/Case" to 25.0) }

        // Label size, the label printer found by a scan, and the language.
        tap(compose.onNode(isToggleable()))
        // The printer is switched on before the scan is tapped and announced only once the UI is
        // idle. It is then listed as "name (mac)" and picked by that text.
        val printer = PrinterStandIn(rig.context as Application).switchOn()
        tap(compose.onAllNodesWithText(rig.text(R.string.settings_scan))[0])
        compose.waitForIdle()
        printer.announce()
        rig.click("${printer.name} (${printer.mac})")
        rig.waitForText("${rig.text(R.string.settings_printer_label)}: ${printer.name}")
        // The second selectable node picks the language that is stored as "fr" on the first user
        // returned by get_all_users.
        tap(compose.onAllNodes(isSelectable())[1])
        rig.waitUntil { rig.post("get_all_users", org.json.JSONObject()).getJSONArray("users").getJSONObject(0).optString("preferred_language") == "fr" }

        // Read back as on the next start.
        val again = ShippingRepository(rig.context, Room.inMemoryDatabaseBuilder(rig.context, AppDatabase::class.java).build().pgcDao()).settings.value
        assertEquals(listOf("Acme Cargo", "Houston", printer.mac), listOf(again.companyName, again.city, again.labelPrinterMac))
        assertEquals(listOf("Box/Case" to 25.0), again.presetPrices.map { it.item to it.price })
        assertTrue(rig.context.getSharedPreferences("rs_app_prefs", Context.MODE_PRIVATE).getBoolean("use_small_label", false))
    }
}
