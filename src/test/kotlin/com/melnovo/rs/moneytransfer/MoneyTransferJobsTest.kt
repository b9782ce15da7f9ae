/*
 * Runs the money transfer screens in MainActivity against AppHost, a backend reached through call,
 * with native graphics and PDF pages drawn by ShadowPdfDocument. Each test seeds fees or transfers
 * through the host, signs in as admin and works the UI through the compose helpers tap, type,
 * shows and eventually. It then reads the stored transfer back from the host. The tests cover
 * sending with a country fee, paying out by pickup code with a photo and signature, cancelling,
 * sharing a receipt, and the admin list's search, copy, status filter and delete.
 */
package com.melnovo.rs.moneytransfer

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melnovo.rs.AppHost
import com.melnovo.rs.MainActivity
import com.melnovo.rs.R
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.pdf.ShadowPdfDocument
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPdfDocument::class])
class MoneyTransferJobsTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The host is the outer rule, so it is set up before the activity starts and torn down after
     * it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun openTransfersTab() {
        // Matched by text and by the Tab role, so that the same label shown elsewhere is not
        // tapped.
        compose.onNode(hasText(compose.str(R.string.nav_title_transfer)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        // Waits for the receive entry to appear, which shows the transfer tab is open.
        compose.eventually { compose.shows(compose.str(R.string.nav_title_receive_transfer), false) }
    }

    @Test
    fun sendChargesTheSenderCountrysFeeAndShowsThePickupCode() {
        // France charges 2% inbound and 3% outbound; a sender in France pays the 3% outbound fee.
        host.call("save_transfer_fee", JSONObject().put("id", "fr").put("country_name", "France").put("inbound_fee", 0.02).put("outbound_fee", 0.03))
        compose.signInAsAdmin()
        openTransfersTab()
        compose.tap(compose.str(R.string.nav_title_send_transfer))
        mapOf("Sender name" to "Ann Lee", "Sender phone" to "abc", "Sender city" to "Paris", "Sender country" to "France", "Receiver name" to "Bob Kay",
            "Receiver phone" to "+243 81 555 1212", "Receiver city" to "Kinshasa", "Receiver country" to "DRC").forEach { (label, value) -> compose.type(label, value) }
        // The 3% fee is shown as soon as the sender's country is typed, before any amount is
        // entered.
        compose.eventually { compose.shows("Fee 3%") }
        compose.type("Amount to pick up", "200")
        // The same label now acts as the form's submit button.
        compose.tap(compose.str(R.string.nav_title_send_transfer))
        compose.eventually { compose.shows("Please enter valid phone numbers.") }
        // With the phone "abc" the form is refused and the host stores no transfer.
        assertEquals(0, host.call("fetch_all").getJSONObject("data").getJSONArray("transfers").length())

        compose.type("Sender phone", "+33 6 12 34 56 78")
        compose.tap(compose.str(R.string.nav_title_send_transfer))
        compose.eventually { compose.shows("Pickup code: ") }
        compose.eventually { host.call("fetch_all").getJSONObject("data").getJSONArray("transfers").length() == 1 }
        val sent = host.call("fetch_all").getJSONObject("data").getJSONArray("transfers").getJSONObject(0)
        // 3% of 200 is 6, so the sender pays 200 + 6 = 206.
        assertEquals(6.0, sent.getDouble("fee_amount"), 0.0)
        assertEquals(206.0, sent.getDouble("total_paid"), 0.0)
        // The pickup code on screen is the one the host stored for this transfer.
        assertTrue(compose.shows("Pickup code: ${sent.getString("pickup_code")}"))
    }

    @Test
    fun receiveByCodeThenPayOutWithIdPhotoAndSignature() {
        // Two pending transfers, so the lookup has to pick by code: 222222 finds TXN-2.
        host.seedTransfer("TXN-1", "111111", "Ann Lee", "Bob Kay", 100.0)
        host.seedTransfer("TXN-2", "222222", "Cid Roe", "Dee Fox", 250.0)
        compose.signInAsAdmin()
        openTransfersTab()
        compose.tap(compose.str(R.string.nav_title_receive_transfer))
        compose.type("Pickup code", "999999")
        compose.tap("Find transfer")
        compose.eventually { compose.shows("No transfer found for this code.") }

        compose.type("Pickup code", "222222")
        compose.tap("Find transfer")
        // The payout line shows TXN-2's amount, 250, and its receiver.
        compose.eventually { compose.shows("Pay \$250 to Dee Fox") }
        val photo = File(compose.activity.cacheDir, "id.png")
        photo.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.tap("Attach ID photo")
        // runOnIdle lets the tap launch the picker first. Other started activities are skipped
        // until the ACTION_GET_CONTENT one, which is answered with the photo's file URI.
        compose.runOnIdle {
            val activity = shadowOf(compose.activity)
            val picker = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        // A swipe from left to right across the pad draws the signature.
        compose.onNodeWithContentDescription("Receiver signature pad").performTouchInput { swipe(centerLeft, centerRight) }
        compose.tap("Confirm pickup")
        compose.eventually { ShadowToast.getTextOfLatestToast() == "Pickup confirmed successfully." }
        compose.eventually { host.transfer("TXN-2")?.optString("status") == "COMPLETED" }
        val paid = host.transfer("TXN-2")!!
        // Both the ID photo and the signature are stored as http URLs.
        assertTrue(paid.getString("id_verification_url").startsWith("http") && paid.getString("signature_url").startsWith("http"))
        // Paying out TXN-2 leaves the other transfer PENDING.
        assertEquals("PENDING", host.transfer("TXN-1")!!.getString("status"))
    }

    @Test
    fun adminCancelsOnePendingTransferFromItsDetail() {
        host.seedTransfer("TXN-1", "111111", "Ann Lee", "Bob Kay", 100.0)
        host.seedTransfer("TXN-2", "222222", "Cid Roe", "Dee Fox", 250.0)
        compose.signInAsAdmin()
        openTransfersTab()
        // The first seeded transfer is listed as "RS/1".
        compose.eventually { compose.shows("RS/1") }
        compose.tap("RS/1")
        compose.eventually { compose.shows("Cancel transfer") }
        compose.tap("Cancel transfer")
        // Backing out of the confirm dialog leaves the transfer PENDING.
        compose.tap(compose.str(R.string.action_cancel))
        assertEquals("PENDING", host.transfer("TXN-1")!!.getString("status"))
        compose.tap("Cancel transfer")
        compose.tap("Yes, cancel it")
        compose.eventually { host.transfer("TXN-1")?.optString("status") == "CANCELED" }
        // The detail shows the new status and no longer offers to cancel.
        compose.eventually { compose.shows("Status: CANCELED") && !compose.shows("Cancel transfer") }
        assertEquals("PENDING", host.transfer("TXN-2")!!.getString("status"))
    }

    @Test
    fun receiptIsSharedAsPdfAndAsImage() {
        val longName = "Annabelle Christina Worthington Kabasele Mukendi"
        host.seedTransfer("TXN-1", "111111", longName, "Bob Kay", 100.0)
        compose.signInAsAdmin()
        openTransfersTab()
        compose.eventually { compose.shows("RS/1") }
        compose.tap("RS/1")
        compose.eventually { compose.shows("Receipt") }
        compose.tap("Receipt")
        compose.eventually { compose.shows("Receipt PDF") }
        compose.tap("Receipt PDF")
        val pdf = File(compose.activity.cacheDir, compose.sharedFileName())
        // The shared file ends in .pdf and begins with the "%PDF" header bytes.
        assertTrue(pdf.name.endsWith(".pdf") && pdf.readBytes().copyOf(4).decodeToString() == "%PDF")
        // A name too long for its one-line field is shrunk, then ends in an ellipsis: it is never cut at a word unmarked.
        val names = Regex("\\((.*?)\\) Tj").findAll(pdf.readText(Charsets.ISO_8859_1)).map { it.groupValues[1] }.filter { it.startsWith("Annabelle") }.toList()
        assertTrue(names.toString(), names.isNotEmpty() && names.none { it != longName && longName.startsWith(it) })
        compose.tap("Receipt image")
        // The image share goes through the same shared-file lookup and names a PNG.
        assertTrue(compose.sharedFileName().endsWith(".png"))
    }

    @Test
    fun adminFindsCopiesAndDeletesAmongAllTransfers() {
        host.seedTransfer("TXN-1", "111111", "Ann Lee", "Bob Kay", 100.0)
        host.seedTransfer("TXN-2", "222222", "Cid Roe", "Dee Fox", 250.0)
        host.seedTransfer("TXN-3", "333333", "Eve Hart", "Carla Diaz", 40.0)
        // TXN-3 is set to COMPLETED, so two of the three stay PENDING for the status filter below.
        host.call("update_transfer_status", JSONObject().put("transaction_id", "TXN-3").put("status", "COMPLETED"))
        compose.signInAsAdmin()
        compose.openDrawerEntry(R.string.admin_transfers_title)
        // The admin list counts all three transfers, whatever their status.
        compose.eventually { compose.shows("3 transfer(s)") }
        compose.type("Search code, name, phone…", "Nobody")
        compose.eventually { compose.shows("0 transfer(s)") }
        compose.type("Search code, name, phone…", "carla")
        // The lower-case query matches the receiver of TXN-3, so matching ignores letter case.
        compose.eventually { compose.shows("1 transfer(s)") && compose.shows("RS/3") }
        compose.onAllNodesWithContentDescription(compose.str(R.string.content_desc_copy_pickup_code))[0].performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // Copying puts the pickup code on the clipboard, not the transaction id.
        assertEquals("333333", clip.getItemAt(0).text.toString())

        // An empty search lists all again, so the PENDING filter then leaves TXN-1 and TXN-2.
        compose.type("Search code, name, phone…", "")
        compose.tap("PENDING")
        compose.eventually { compose.shows("2 transfer(s)") }
        // Each delete button is described by the pickup code of its transfer.
        compose.onNodeWithContentDescription("Delete 222222").performScrollTo().performClick()
        compose.tap("Delete")
        compose.eventually { compose.shows("1 transfer(s)") }
        // The deleted transfer is gone from the host, not just marked, and TXN-1 is untouched.
        assertNull(host.transfer("TXN-2"))
        assertEquals("PENDING", host.transfer("TXN-1")!!.getString("status"))
    }
}
