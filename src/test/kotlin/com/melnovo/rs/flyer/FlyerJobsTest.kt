package com.melnovo.rs.flyer

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager
import com.melnovo.rs.R
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.bridge.BridgeServer
import stubs.bridge.loadConfig

@RunWith(RobolectricTestRunner::class)
class FlyerJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val bridge = BridgeServer().start()
    private fun s(id: Int) = rule.activity.getString(id)

    @After fun stop() = bridge.stop()

    private fun createFlyer(origin: String, date: String, rate: String, template2: Boolean, flag: SemanticsMatcher) {
        rule.onNodeWithContentDescription(s(R.string.flyer_create_fab)).performClick()
        if (template2) rule.onNodeWithContentDescription(s(R.string.flyer_background_2_content_desc)).performClick()
        rule.onNodeWithText(s(R.string.flyer_form_origin)).performTextInput(origin)
        rule.onNodeWithText(s(R.string.flyer_form_destination)).performTextInput("CD")
        rule.onNodeWithText(s(R.string.flyer_form_departure_date)).performTextInput(date)
        rule.onNodeWithText(s(R.string.flyer_form_rate)).performTextInput(rate)
        rule.onNodeWithText(s(R.string.flyer_preview_button)).performScrollTo().performClick()
        rule.onNodeWithText(rate).assertExists()
        rule.onNodeWithText(date.split(" ")[1]).assertExists()
        rule.onNode(flag).assertExists()
        rule.onNodeWithText(s(R.string.flyer_preview_save_button)).performScrollTo().performClick()
    }

    @Test fun flyersAreCreatedPreviewedSavedListedAndDeleted() {
        System.setProperty("rs.bridge.url", bridge.url)
        runCatching { WorkManager.initialize(rule.activity, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build()) }
        val repo = ShippingRepository(rule.activity.applicationContext, Room.inMemoryDatabaseBuilder(rule.activity, AppDatabase::class.java).build().pgcDao())
        val conf = loadConfig()
        runBlocking { repo.login(conf.getProperty("admin.email"), conf.getProperty("admin.password")) }
        rule.setContent { FlyerSystemScreen(FlyerViewModel(repo)) }

        createFlyer("US", "MAY 20 2026", "4.50", false, hasContentDescription("Origin Flag"))
        // A one-letter country code is drawn as a plain white flag.
        createFlyer("U", "JUNE 03 2026", "6.25", true, hasText("🏳️"))
        rule.waitUntil(15_000) { runBlocking { repo.fetchAndRefreshData() }; repo.flyers.value.size == 2 }
        assertEquals(listOf(2 to "U", 1 to "US"), repo.flyers.value.map { it.templateId to it.originCountryCode }.sortedBy { it.first }.reversed())

        rule.onNode(hasContentDescription(s(R.string.flyer_delete_button)) and hasAnySibling(hasText("🏳️", substring = true))).performClick()
        rule.waitUntil(15_000) { runBlocking { repo.fetchAndRefreshData() }; repo.flyers.value.map { it.originCountryCode } == listOf("US") }
        rule.onNodeWithText("4.50", substring = true).assertExists()
    }
}
