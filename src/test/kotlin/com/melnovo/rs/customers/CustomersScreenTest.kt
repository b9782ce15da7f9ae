/*
 * Exercises the Customers screen against ShipmentsRig's backend on a fixed phone size, so the list
 * pages and their controls lay out the same each run. Customers are seeded through rig.repository
 * or added in the create dialog. Each UI step is followed by a wait on the stored rows or on text
 * on screen. The first test covers creating, counting, paging, searching, editing and deleting;
 * the second checks what the pager does when its last page becomes empty.
 */
package com.melnovo.rs.customers

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melnovo.rs.Customer
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.shipments.ShipmentsRig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CustomersScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    @Test
    fun createSearchPageEditAndDeleteCustomers() {
        // Ten seeded customers, K0 to K9, with only a name filled in, so the two added through the
        // UI bring the total to twelve.
        repeat(10) { rig.repository.createCustomer(Customer("K$it", "Client $it", "", "", "")) }
        compose.runOnUiThread { rig.nav.navigate(Screen.Customers.route) }
        listOf("Ann Lee" to "555-1", "Bob Ray" to "555-2").forEach { (name, phone) ->
            rig.waitUntil { compose.onAllNodesWithContentDescription(rig.text(R.string.create_customer_author)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription(rig.text(R.string.create_customer_author)).performClick()
            compose.onNodeWithText(rig.text(R.string.customer_name)).performTextInput(name)
            compose.onNodeWithText(rig.text(R.string.customer_phone)).performTextInput(phone)
            compose.onNodeWithText(rig.text(R.string.btn_save)).performClick()
        }
        rig.waitUntil { rig.rows("customers").size == 12 }
        // Twelve customers (the count beside the title) make two pages of ten; their order is the order they were stored in.
        rig.waitForText("12")
        // Pages hold ten customers, so twelve give "1 / 2". The list is scrolled to index 10, the
        // eleventh entry, before the page label is looked for.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        rig.waitForText("1 / 2")

        // A search that matches nobody says so; one that matches lists that customer only.
        val search = compose.onNodeWithText(rig.text(R.string.search_customers_placeholder))
        search.performTextInput("zzz")
        // no_results_found is formatted with the query, so the expected message contains "zzz".
        rig.waitForText(rig.text(R.string.no_results_found, "zzz"))
        // The search field is now matched by the text it holds rather than by its placeholder.
        compose.onNodeWithText("zzz").performTextReplacement("ann")
        // The list shows names upper-cased, while the stored name keeps its case, as the edit
        // check below reads it. The lower-case query "ann" still matches.
        rig.waitForText("ANN LEE")
        rig.click("ANN LEE")

        compose.onNodeWithContentDescription(rig.text(R.string.action_edit)).performClick()
        // The phone field is found by the value it holds before the edit.
        compose.onNodeWithText("555-1").performTextReplacement("555-9")
        compose.onNodeWithText(rig.text(R.string.btn_save)).performClick()
        rig.waitUntil { rig.rows("customers").any { it.optString("name") == "Ann Lee" && it.optString("phone") == "555-9" } }

        compose.onNodeWithContentDescription(rig.text(R.string.action_delete)).performClick()
        // The first tap is on the delete icon, found by its description; this one is on the
        // confirm button with the same text.
        compose.onNodeWithText(rig.text(R.string.action_delete)).performClick()
        rig.waitUntil { rig.rows("customers").none { it.optString("name") == "Ann Lee" } }
        // The query "ann" is still in the field, so once the customer is deleted the list shows
        // the no-results message for it.
        rig.waitForText(rig.text(R.string.no_results_found, "ann"))
    }

    @Test
    fun theLastPageGoesBackAPageWhenItsCustomersAreDeleted() {
        // Eleven customers give ten on page 1 and one, K10, on page 2.
        repeat(11) { rig.repository.createCustomer(Customer("K$it", "Client $it", "", "", "")) }
        rig.waitUntil { rig.rows("customers").size == 11 }
        compose.runOnUiThread { rig.nav.navigate(Screen.Customers.route) }
        rig.waitForText("11")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        compose.onNodeWithContentDescription(rig.text(R.string.content_desc_next_page)).performClick()
        rig.waitForText("2 / 2")
        // Deletes K10 through the repository, not the UI, while page 2 is on screen, which leaves
        // that page with nothing to show.
        runBlocking { rig.repository.deleteCustomer("K10") }
        // Ten customers left make one page, and that page lists them.
        rig.waitForText("10")
        // Any node containing "CLIENT " shows that the page on screen lists seeded customers,
        // whose names appear upper-cased.
        rig.waitUntil { compose.onAllNodesWithText("CLIENT ", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
