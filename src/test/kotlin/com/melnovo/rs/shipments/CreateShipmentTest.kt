package com.melnovo.rs.shipments

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CreateShipmentTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    @Test
    fun shipmentsAreCreatedForACustomerOnACarrier() {
        rig.seed()
        // Opened for a carrier that is not open any more, the form waits for one to be chosen.
        compose.runOnUiThread { rig.nav.navigate(Screen.ShipmentDetailsEntry.createRoute("C1", "GONE")) }
        compose.onNodeWithText(rig.text(R.string.details)).assertIsNotEnabled()
        rig.click(rig.text(R.string.select_container_flight))
        rig.click(rig.text(R.string.vessel_label_format, rig.text(R.string.container), "V1", "CD"))
        // The receiver fields follow the carrier field, which now shows the carrier.
        compose.onAllNodes(hasSetTextAction() and hasText(""))[0].performTextInput("Cy Moe")
        compose.onNodeWithText(rig.text(R.string.details)).assertIsEnabled().performScrollTo().performClick()
        rig.waitUntil { rig.rows("shipments").any { it.optString("receiver_name") == "Cy Moe" && it.optString("customer_id") == "C1" } }
        rig.waitUntil { rig.nav.currentDestination?.route?.startsWith("invoice_create") == true }
        // The form is left behind: Back from the invoice does not reopen it.
        assertEquals(false, rig.nav.currentBackStack.value.any { it.destination.route == Screen.ShipmentDetailsEntry.route })

        // The customer's page makes the next one in one tap and opens it.
        compose.runOnUiThread { rig.nav.navigate(Screen.CustomerDetail.createRoute("C1")) }
        rig.click(rig.text(R.string.quick_shipment))
        rig.waitUntil { rig.nav.currentDestination?.route == Screen.ShipmentDetail.route }
        rig.waitUntil { rig.rows("shipments").size == 3 }
        assertEquals(setOf("V1"), rig.rows("shipments").map { it.optString("vessel_id") }.toSet())
        rig.waitForText("Ann Lee")
    }
}
