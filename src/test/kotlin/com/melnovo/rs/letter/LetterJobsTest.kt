/*
 * Drives the letter, letter-template and flyer screens of the generator hub, signed in through
 * SignedInRig, on a fixed screen size with PDF pages drawn by ShadowPdfDocument. Before each test
 * one business template is saved through the repository and the hub is opened from the drawer.
 * Each test acts through the UI and then checks the repository. Letters are read through
 * fetchLettersAndTemplates, whose first holds templates and second holds letters. Flyers are read
 * through fetchAndRefreshData and the flyers state. Activities started for sharing, opening and
 * picking images are read and answered through the Robolectric activity shadow.
 */
package com.melnovo.rs.letter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melnovo.rs.R
import com.melnovo.rs.agency.SignedInRig
import com.melnovo.rs.flyer.getFlagEmoji
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.pdf.ShadowPdfDocument

/** Letters, letter templates and flyers, reached from the drawer as the bridge stand-in's admin. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class], qualifiers = "w411dp-h891dp")
class LetterJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val rig = SignedInRig(rule)
    private val repo get() = rig.repository
    private fun s(id: Int) = rig.str(id)
    /**
     * Matches only clickable nodes with that text, so the same words shown as plain text elsewhere
     * are not tapped.
     */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun type(label: Int, value: String) = rule.onNodeWithText(s(label)).performTextInput(value)
    private fun shows(text: String) = rig.shows(text)
    private fun eventually(check: () -> Boolean) = rig.eventually(check)

    @Before fun signInAndOpenTheGenerators() {
        rig.start()
        // The template is saved before the hub opens, so the letter screen can list it when first
        // shown.
        runBlocking { repo.saveBusinessTemplate(BusinessTemplate(businessName = "Acme Ltd")) }
        rig.openDrawerEntry(R.string.nav_title_generator_hub)
        // The flyer entry being visible shows that the hub screen has opened.
        eventually { shows(s(R.string.nav_title_flyer_system)) }
    }

    @After fun stop() = rig.bridge.stop()

    private fun writeLetter(subject: String) {
        rule.onNodeWithContentDescription(s(R.string.create_letter)).performClick()
        // No template chosen yet: the preview button stays off.
        rule.onNodeWithText(s(R.string.btn_print_preview)).performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Select a Template").performScrollTo().performClick()
        // Picks the template inside the dropdown popup only, since the same name can also be on
        // the screen behind it.
        rule.onNode(hasText("Acme Ltd") and hasAnyAncestor(isPopup())).performClick()
        type(R.string.hint_recipient_name_manual, "Jo $subject")
        type(R.string.hint_subject, subject)
        type(R.string.hint_body, "Body of $subject")
        rule.onNodeWithText(s(R.string.btn_print_preview)).performScrollTo().performClick()
        // The preview shows the subject after the "OBJET : " prefix.
        eventually { shows("OBJET : $subject") }
        // Letter count before generating, so the wait below expects exactly one more letter and
        // its subject on screen.
        val before = repo.run { runBlocking { fetchLettersAndTemplates() }.second.size }
        rule.onNodeWithContentDescription(s(R.string.generate_letter_content)).performClick()
        eventually { runBlocking { repo.fetchLettersAndTemplates() }.second.size == before + 1 && shows(subject) }
        // Shared as a PDF through the chooser
        val share = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test fun lettersAreWrittenOnATemplateExportedUploadedOpenedAndDeleted() {
        tap(s(R.string.nav_title_letter_system))
        eventually { shows("Acme Ltd") }
        writeLetter("First")
        writeLetter("Second")
        val stored = runBlocking { repo.fetchLettersAndTemplates() }
        assertEquals(setOf("First", "Second"), stored.second.map { it.subject }.toSet())
        // Every stored letter has a PDF URL and points at the single stored template.
        assertTrue(stored.second.all { it.pdfUrl.isNotBlank() && it.templateId == stored.first.single().id })

        rule.onNode(hasText("First") and hasClickAction()).performClick()
        // Tapping a letter row starts an activity whose data is that letter's stored pdfUrl.
        assertEquals(stored.second.single { it.subject == "First" }.pdfUrl, shadowOf(rule.activity).nextStartedActivity.dataString)

        // Taps the second clickable child of the node holding "First", the row's delete control.
        // That letter goes, and the list keeps only "Second".
        rule.onAllNodes(hasClickAction() and hasParent(hasText("First")))[1].performClick()
        eventually { runBlocking { repo.fetchLettersAndTemplates() }.second.map { it.subject } == listOf("Second") }
        eventually { rule.onAllNodes(hasText("First")).fetchSemanticsNodes().isEmpty() }
    }

    /** Navigation ignores a tap within 500 ms of the last one (navigateSafely): taps again until the builder opens. */
    private fun openTemplateBuilder() = eventually {
        // Idles the main looper for a full second before each try, past the 500 ms window, so the
        // next tap is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        if (!shows(s(R.string.label_template_name))) rule.onNodeWithContentDescription("Create New Template").performClick()
        shows(s(R.string.label_template_name))
    }

    @Test fun templatesAreBuiltWithHeaderAndFooterSavedAndDeleted() {
        tap(s(R.string.nav_title_letter_system))
        eventually { shows("Acme Ltd") }
        openTemplateBuilder()
        type(R.string.label_template_name, "Beta Co")
        val images = listOf(R.string.action_upload_header, R.string.action_upload_footer).map { label ->
            val file = File(rule.activity.cacheDir, "$label.png")
            file.outputStream().use { Bitmap.createBitmap(20, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            tap(s(label))
            // The upload tap starts an activity for a result; answering it with the file's URI
            // plays the part of a chosen image.
            val asked = shadowOf(rule.activity).nextStartedActivityForResult
            shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // The URI string is kept to compare with the stored header and footer content.
            Uri.fromFile(file).toString()
        }
        // The footer button now reads "change footer", which shows the picked footer was accepted.
        rule.onNodeWithText(s(R.string.action_change_footer)).assertExists()
        tap(s(R.string.btn_save))
        eventually { shows("Beta Co") && shows(s(R.string.header_saved_templates)) }

        // A template saved without a name is listed as unnamed.
        openTemplateBuilder()
        tap(s(R.string.btn_save))
        eventually { shows(s(R.string.unnamed_template)) && shows(s(R.string.header_saved_templates)) }
        val beta = runBlocking { repo.fetchLettersAndTemplates() }.first.single { it.businessName == "Beta Co" }
        // Header and footer each hold one element whose content is the picked file's URI, in that
        // order.
        assertEquals(images, listOf(beta.headerElements.single().content, beta.footerElements.single().content))

        // The delete icon that sits beside the unnamed template's label.
        rule.onNode(hasContentDescription(s(R.string.action_delete)) and hasAnySibling(hasText(s(R.string.unnamed_template)))).performClick()
        // Only the unnamed template is removed; the seeded one and the named one remain.
        eventually { runBlocking { repo.fetchLettersAndTemplates() }.first.map { it.businessName }.sorted() == listOf("Acme Ltd", "Beta Co") }
        eventually { !shows(s(R.string.unnamed_template)) }
    }

    private fun createFlyer(origin: String, date: String, rate: String, template2: Boolean, flag: SemanticsMatcher) {
        rule.onNodeWithContentDescription(s(R.string.flyer_create_fab)).performClick()
        // Choosing the second background stores templateId 2; leaving it stores 1, as checked
        // after both flyers are saved.
        if (template2) rule.onNodeWithContentDescription(s(R.string.flyer_background_2_content_desc)).performClick()
        type(R.string.flyer_form_origin, origin)
        type(R.string.flyer_form_destination, "CD")
        type(R.string.flyer_form_departure_date, date)
        type(R.string.flyer_form_rate, rate)
        rule.onNodeWithText(s(R.string.flyer_preview_button)).performScrollTo().performClick()
        // The rate is shown as typed, with no reformatting.
        rule.onNodeWithText(rate).assertExists()
        // The preview shows the second word of the date, the day number, as a text node of its
        // own.
        rule.onNodeWithText(date.split(" ")[1]).assertExists()
        rule.onNode(flag).assertExists()
        rule.onNodeWithText(s(R.string.flyer_preview_save_button)).performScrollTo().performClick()
    }

    @Test fun flyersAreCreatedPreviewedSavedListedAndDeleted() {
        tap(s(R.string.nav_title_flyer_system))
        eventually { shows(s(R.string.flyer_list_title)) }
        // A two-letter code is drawn as an image described as "Origin Flag".
        createFlyer("US", "MAY 20 2026", "4.50", false, hasContentDescription("Origin Flag"))
        // A one-letter country code is drawn as a plain white flag.
        createFlyer("U", "JUNE 03 2026", "6.25", true, hasText("🏳️"))
        // fetchAndRefreshData refills repo.flyers; the wait repeats it until both saved flyers
        // have arrived.
        eventually { runBlocking { repo.fetchAndRefreshData() }; repo.flyers.value.size == 2 }
        assertEquals(setOf(1 to "US", 2 to "U"), repo.flyers.value.map { it.templateId to it.originCountryCode }.toSet())
        // A list row joins the origin and destination flags with an arrow, then two spaces and the
        // date.
        assertTrue(shows("${getFlagEmoji("US")} → ${getFlagEmoji("CD")}  MAY 20 2026"))

        // The delete button in the row whose text holds the white flag, the flyer with the
        // one-letter code.
        rule.onNode(hasContentDescription(s(R.string.flyer_delete_button)) and hasAnySibling(hasText("🏳️", substring = true))).performClick()
        eventually { runBlocking { repo.fetchAndRefreshData() }; repo.flyers.value.map { it.originCountryCode } == listOf("US") }
        eventually { !shows("6.25") && shows("4.50") }
    }
}
