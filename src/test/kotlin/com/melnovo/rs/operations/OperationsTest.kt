/*
 * Drives the operations hub through Compose against a ShipmentsRig bridge. It pays and advances
 * staff with a drawn signature on payroll, and it adds and assigns an asset. Users are created
 * straight on the bridge before the screens load them. Refusals are detected through the latest
 * toast, and results are checked both on screen and through bridge queries such as
 * get_payroll_data.
 */
package com.melnovo.rs.operations

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeRight
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShipmentsRig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp") // wider windows make Robolectric measure the dialogs' text fields over and over
class OperationsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The rig is lazy, so it starts on first use inside a test, after the compose rule is active.
     */
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    @Test
    fun staffArePaidAndAdvancedFromTheHubWithASignature() {
        // The salaries 500 and 300 come back below as the second value in the paid-of-salary
        // texts.
        listOf("Ann" to 500, "Bob" to 300).forEach { (name, salary) ->
            rig.post("admin_create_user", JSONObject().put("email", "$name@x.com").put("password", "pw").put("first_name", name).put("last_name", "Agent").put("role", "AGENT").put("salary", salary))
        }
        rig.click(rig.text(R.string.nav_title_operations))
        // The expenses card has no screen yet: it says so and stays on the hub.
        rig.click(rig.text(R.string.op_expenses))
        rig.waitUntil { ShadowToast.getTextOfLatestToast() == rig.text(R.string.op_not_available) }
        rig.click(rig.text(R.string.op_payroll))
        rig.waitForText("Bob Agent")
        fun pay(first: String, amount: String) {
            // The row index comes from the repository's employee order and picks the matching Pay
            // button. This relies on the screen listing staff in that same order.
            val row = rig.repository.employees.value.indexOfFirst { it.firstName == first }
            compose.onAllNodesWithText(rig.text(R.string.payroll_pay))[row].performClick()
            compose.onNodeWithText(rig.text(R.string.amount_caps)).performTextInput(amount)
        }
        // Non-numeric input is refused with a toast, and the dialog stays open for the fix on the
        // next line.
        pay("Ann", "abc")
        rig.click(rig.text(R.string.btn_save))
        rig.waitUntil { ShadowToast.getTextOfLatestToast() == rig.text(R.string.payroll_invalid_amount) }
        compose.onNodeWithText("abc").performTextReplacement("200")
        // Two swipes draw strokes on the signature pad, so the save has a signature to upload.
        compose.onNodeWithContentDescription(rig.text(R.string.my_signature)).performTouchInput { swipeRight(); swipeDown() }
        rig.click(rig.text(R.string.btn_save))
        // The format takes the amount paid and the salary, which gives 200.0 of Ann's 500.0 here.
        rig.waitForText(rig.text(R.string.payroll_paid_format, "200.0", "500.0"))
        rig.waitUntil { compose.onAllNodesWithText(rig.text(R.string.amount_caps)).fetchSemanticsNodes().isEmpty() } // the dialog closes
        pay("Bob", "100")
        // The advance checkbox is the only toggleable node while the dialog is open.
        compose.onNode(isToggleable()).performClick() // the advance box, beside its label
        rig.click(rig.text(R.string.btn_save))
        rig.waitForText(rig.text(R.string.payroll_paid_format, "100.0", "300.0"))

        // Payroll is keyed by the current month as MM-yyyy, in the device's default zone.
        val month = SimpleDateFormat("MM-yyyy", Locale.US).format(Date())
        val payments = rig.post("get_payroll_data", JSONObject().put("month_year", month)).getJSONArray("payments").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The payments come back in the order they were made: Ann's 200 as a regular payment
        // (is_advance 0), then Bob's 100 as an advance (is_advance 1).
        assertEquals(listOf(200.0 to 0, 100.0 to 1), payments.map { it.getDouble("amount") to it.getInt("is_advance") })
        // The signature was uploaded and stored as a file URL on the bridge.
        assertTrue(payments[0].optString("signature_url").contains("/files/"))
        rig.click("Ann Agent")
        rig.waitForText(rig.text(R.string.full_payment))
    }

    @Test
    fun assetsAreAddedAndAssigned() {
        rig.post("admin_create_user", JSONObject().put("email", "ann@x.com").put("password", "pw").put("first_name", "Ann").put("last_name", "Agent").put("role", "AGENT"))
        // Opened from the drawer, as a user reaches it.
        compose.onNodeWithContentDescription(rig.text(R.string.open_menu_desc)).performClick()
        rig.waitForText(rig.text(R.string.nav_title_assets))
        rig.click(rig.text(R.string.nav_title_assets))
        // Waiting for an existing asset shows that the list has loaded before adding one.
        rig.waitForText("Zebra Barcode Scanner")
        // The first tap opens the form, and the second submits it empty, which is refused.
        rig.click(rig.text(R.string.action_add_asset))
        // An asset without a name is refused.
        rig.click(rig.text(R.string.action_add_asset))
        rig.waitUntil { ShadowToast.getTextOfLatestToast() == rig.text(R.string.asset_name_required) }
        compose.onNodeWithText(rig.text(R.string.asset_name)).performTextInput("Forklift")
        // A category and a type are chosen. The new row shows them joined with a bullet.
        rig.click("Transport")
        rig.click("Container")
        rig.click(rig.text(R.string.action_add_asset))
        rig.waitForText("Transport • Container")

        rig.click(rig.text(R.string.title_assign_asset))
        // Assign stays disabled until both an asset and a staff member are picked.
        compose.onNodeWithText(rig.text(R.string.title_assign_asset)).assertIsNotEnabled()
        rig.click("Forklift")
        rig.waitForText("Ann Agent")
        rig.click("Ann Agent")
        rig.click(rig.text(R.string.title_assign_asset))
        rig.waitForText("Transport • Container")
        // Once assigned, Ann is shown once and "Assigned" appears three times, and only then does
        // the dialog count as closed.
        rig.waitUntil { compose.onAllNodesWithText("Ann Agent").fetchSemanticsNodes().size == 1 && compose.onAllNodesWithText("Assigned").fetchSemanticsNodes().size == 3 }
    }
}
