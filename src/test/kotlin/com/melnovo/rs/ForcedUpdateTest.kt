package com.melnovo.rs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.bridge.loadConfig

@RunWith(AndroidJUnit4::class)
class ForcedUpdateTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val forced = loadConfig().apply {
        setProperty("app.latest_version", "9.9.9")
        setProperty("app.download_url", "https://example.com/rs.apk")
        setProperty("app.force_update", "true")
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost(forced)).around(compose)

    @Test
    fun forcedUpdateFromTheServerBlocksAtTheSplash() {
        compose.waitForText(compose.activity.getString(R.string.new_update_available))
        assertTrue(compose.onAllNodes(hasText("9.9.9", substring = true)).fetchSemanticsNodes().isNotEmpty()) // the version offered
        // After 3 s more of app time the mandatory warning must show while the auth hub title is
        // still absent, so the forced update holds the app at the splash.
        compose.passTime(3_000)
        compose.waitForText(compose.activity.getString(R.string.mandatory_update_warning))
        assertTrue(compose.onAllNodesWithText(compose.activity.getString(R.string.nav_title_auth_hub)).fetchSemanticsNodes().isEmpty())
    }
}
