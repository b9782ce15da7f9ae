package com.melnovo.rs.letter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.shipments.ShippingRepository
import java.io.File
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
import org.robolectric.shadows.ShadowLooper
import stubs.bridge.BridgeServer
import stubs.bridge.loadConfig

@RunWith(RobolectricTestRunner::class)
class LetterJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var bridge: BridgeServer
    private lateinit var repo: ShippingRepository
    private val vm = LetterViewModel()
    private fun s(id: Int) = rule.activity.getString(id)
    // The view model resumes on the main looper, which waitUntil does not run by itself.
    private fun until(check: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); check() }

    @Before fun start() {
        bridge = BridgeServer().start()
        System.setProperty("rs.bridge.url", bridge.url)
        // WorkManager is there for the queued copies, which are not replayed here.
        runCatching { WorkManager.initialize(rule.activity, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build()) }
        repo = ShippingRepository(rule.activity.applicationContext, Room.inMemoryDatabaseBuilder(rule.activity, AppDatabase::class.java).build().pgcDao())
        val conf = loadConfig()
        runBlocking { repo.login(conf.getProperty("admin.email"), conf.getProperty("admin.password")) }
    }

    @After fun stop() = bridge.stop()

    private fun writeLetter(subject: String) {
        rule.onNodeWithContentDescription(s(R.string.create_letter)).performClick()
        rule.onNodeWithText("Select a Template").performClick()
        rule.onNodeWithText("Acme Ltd").performClick()
        rule.onNodeWithText(s(R.string.hint_recipient_name_manual)).performTextInput("Jo $subject")
        rule.onNodeWithText(s(R.string.hint_subject)).performTextInput(subject)
        rule.onNodeWithText(s(R.string.hint_body)).performTextInput("Body of $subject")
        rule.onNodeWithText(s(R.string.btn_print_preview)).performScrollTo().performClick()
        rule.onNodeWithText("OBJET : $subject", substring = true).assertExists()
        val before = vm.generatedLetters.value.size
        rule.onNodeWithContentDescription(s(R.string.generate_letter_content)).performClick()
        until { vm.generatedLetters.value.size == before + 1 }
        // Shared as a PDF through the chooser
        val share = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test fun lettersAreWrittenOnATemplateExportedUploadedOpenedAndDeleted() {
        runBlocking { repo.saveBusinessTemplate(BusinessTemplate(businessName = "Acme Ltd")) }
        rule.setContent { CompositionLocalProvider(LocalShippingRepository provides repo) { LetterGeneratorScreen(vm, repo, false) {} } }
        until { vm.businessTemplates.value.isNotEmpty() }

        // No template chosen yet: the preview button stays off.
        rule.onNodeWithContentDescription(s(R.string.create_letter)).performClick()
        rule.onNodeWithText(s(R.string.btn_print_preview)).performScrollTo().assertIsNotEnabled()
        rule.activity.onBackPressedDispatcher.onBackPressed()

        writeLetter("First")
        writeLetter("Second")
        val stored = runBlocking { repo.fetchLettersAndTemplates() }.second
        assertEquals(setOf("First", "Second"), stored.map { it.subject }.toSet())
        assertTrue(stored.all { it.pdfUrl.isNotBlank() && it.templateId == vm.businessTemplates.value.single().id })

        rule.onNodeWithText("First").performClick()
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(stored.single { it.subject == "First" }.pdfUrl, view.dataString)

        rule.onAllNodes(hasClickAction() and hasParent(hasText("First")))[1].performClick()
        until { runBlocking { repo.fetchLettersAndTemplates() }.second.map { it.subject } == listOf("Second") }
        rule.onNodeWithText("First").assertDoesNotExist()
    }

    @Test fun templatesAreBuiltWithHeaderAndFooterSavedAndDeleted() {
        var building by mutableStateOf(true)
        rule.setContent {
            CompositionLocalProvider(LocalShippingRepository provides repo) {
                if (building) TemplateBuilderScreen(vm) { building = false } else LetterGeneratorScreen(vm, repo, true) { building = true }
            }
        }
        rule.onNodeWithText(s(R.string.label_template_name)).performTextInput("Acme Ltd")
        val images = listOf(R.string.action_upload_header, R.string.action_upload_footer).map { label ->
            val file = File(rule.activity.cacheDir, "$label.png")
            file.outputStream().use { Bitmap.createBitmap(20, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            rule.onNodeWithText(s(label)).performClick()
            val asked = shadowOf(rule.activity).nextStartedActivityForResult
            shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            Uri.fromFile(file).toString()
        }
        rule.onNodeWithText(s(R.string.action_change_footer)).assertExists()
        rule.onNodeWithText(s(R.string.btn_save)).performClick()
        until { !building }
        rule.onNodeWithText("Acme Ltd").assertExists()

        // A template saved without a name is listed as unnamed.
        rule.onNodeWithContentDescription("Create New Template").performClick()
        rule.onNodeWithText(s(R.string.btn_save)).performClick()
        until { !building && vm.businessTemplates.value.size == 2 }
        rule.onNodeWithText(s(R.string.unnamed_template)).assertExists()
        val acme = runBlocking { repo.fetchLettersAndTemplates() }.first.single { it.businessName == "Acme Ltd" }
        assertEquals(images, listOf(acme.headerElements.single().content, acme.footerElements.single().content))

        rule.onNode(hasContentDescription(s(R.string.action_delete)) and hasAnySibling(hasText(s(R.string.unnamed_template)))).performClick()
        until { runBlocking { repo.fetchLettersAndTemplates() }.first.map { it.businessName } == listOf("Acme Ltd") }
        rule.onNodeWithText(s(R.string.unnamed_template)).assertDoesNotExist()
    }
}
