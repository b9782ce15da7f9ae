/*
 * Checks, under Robolectric on a fixed 411 by 891 dp screen, that two carriers can be created from
 * a customer's page and one deleted from its tracking page. All data and navigation go through the
 * rig: the test adds a customer through its repository and navigates on the UI thread. It then
 * fills the carrier form once per booking and reads the rig's "vessels" rows to confirm each save
 * and the delete. The After hook stops the rig after each test.
 */
package com.melnovo.rs.vessel

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melnovo.rs.Customer
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.shipments.ShipmentsRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CarriersTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, so the rig is built with the compose rule and started only when the test first uses
     * it; stop() then reaches that same instance.
     */
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    @Test
    fun carriersAreCreatedFromACustomerPageAndDeletedFromTheirTracking() {
        rig.repository.createCustomer(Customer("C1", "Ann Lee", "", "", ""))
        rig.waitUntil { rig.rows("customers").size == 1 }
        // The wait above makes sure customer C1 has a row before its page is opened, and
        // navigation runs on the UI thread.
        compose.runOnUiThread { rig.nav.navigate(Screen.CustomerDetail.createRoute("C1")) }
        listOf("BK1", "BK2").forEach { booking ->
            rig.click(rig.text(R.string.nav_title_create_carrier))
            compose.onNodeWithText(rig.text(R.string.booking_number)).performTextInput(booking)
            compose.onNodeWithText(rig.text(R.string.origin_country)).performTextInput("US")
            // Without a destination country there is no route to save.
            compose.onNodeWithText(rig.text(R.string.btn_save)).assertIsNotEnabled()
            compose.onNodeWithText(rig.text(R.string.destination_country)).performTextInput("CD")
            compose.onNodeWithText(rig.text(R.string.btn_save)).assertIsEnabled().performScrollTo().performClick()
            // Each pass waits for the row of its own booking, so the count of 2 below checks that
            // both saves arrived as separate carriers.
            rig.waitUntil { rig.rows("vessels").any { it.optString("booking_number") == booking } }
        }
        assertEquals(2, rig.rows("vessels").size)

        // Each carrier's label is built from the container text, its row id and destination CD, so
        // waiting for both labels shows the page lists the two carriers.
        rig.rows("vessels").forEach { rig.waitForText(rig.text(R.string.vessel_label_format, rig.text(R.string.container), it.optString("id"), "CD")) }
        // Opens the first carrier's tracking detail, presses the delete icon and then the node
        // showing the delete text.
        compose.onAllNodesWithContentDescription(rig.text(R.string.nav_title_tracking_detail))[0].performClick()
        compose.onNodeWithContentDescription(rig.text(R.string.action_delete)).performClick()
        compose.onNodeWithText(rig.text(R.string.action_delete)).performClick()
        rig.waitUntil { rig.rows("vessels").size == 1 }
        // After the delete, the current route has to be the customer detail route pattern again
        // rather than the tracking one.
        rig.waitUntil { rig.nav.currentDestination?.route == Screen.CustomerDetail.route }
    }
}
