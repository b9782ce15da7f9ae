package com.melnovo.rs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.bridge.loadConfig

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAndSignInTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val admin = loadConfig()

    /**
     * AppHost is the outer rule, so the bridge and its URL properties exist before the compose
     * rule launches MainActivity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun text(id: Int) = compose.activity.getString(id)
    /**
     * Requiring a click action skips plain text nodes, such as titles, that carry the same string.
     */
    private fun button(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction())

    private fun type(labelId: Int, value: String) = compose.onNodeWithText(text(labelId)).performTextInput(value)

    private fun openFromHub(id: Int) {
        compose.waitForText(text(R.string.nav_title_auth_hub))
        button(id).performClick()
        // One second of app time lets the navigation to the chosen screen settle before its fields
        // are used.
        compose.passTime(1_000)
    }

    private fun signIn(email: String, password: String) {
        openFromHub(R.string.nav_title_login)
        type(R.string.label_email, email)
        type(R.string.label_password, password)
        button(R.string.nav_title_login).performClick()
    }

    @Test
    fun startReachesTheAuthHub() {
        compose.waitForText(text(R.string.nav_title_auth_hub))
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServersMessage() {
        signIn(admin.getProperty("admin.email"), "wrong")
        compose.waitForText("Invalid email or password")
    }

    @Test
    fun adminSignsInAndReachesHome() {
        signIn(admin.getProperty("admin.email"), admin.getProperty("admin.password"))
        compose.waitForText(text(R.string.nav_title_home))
        // The email line shows that the signed-in user is the admin, not only that Home opened.
        compose.waitForText(compose.activity.getString(R.string.email_label_format, admin.getProperty("admin.email")))
    }

    @Test
    fun registrationWithPhotoWaitsAndPassesOnceApproved() {
        openFromHub(R.string.nav_title_register)
        val photo = File(compose.activity.cacheDir, "me.png")
        // A 16x16 PNG in the cache dir gives the picker result a real file URI to return.
        photo.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        button(R.string.action_choose_photo).performClick()
        compose.runOnIdle {
            val activity = shadowOf(compose.activity)
            // Pulls started activities off the shadow until the GET_CONTENT picker appears, then
            // answers it as if the user picked the photo. first throws if no picker was started.
            val picker = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        type(R.string.label_first_name, "Nia")
        type(R.string.label_last_name, "Lobo")
        type(R.string.label_email, "nia@example.com")
        type(R.string.label_password, "secret1")
        compose.passTime(500)
        // The button may lie below the form, so it is scrolled into view before the click.
        button(R.string.nav_title_register).performScrollTo().performClick()
        compose.waitForText(text(R.string.nav_title_pending_approval))

        // Checks on the server that the upload stored a picture URL, then approves the user there
        // as the admin.
        val users = host.post("get_all_users", JSONObject()).getJSONArray("users")
        val nia = (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("email") == "nia@example.com" }
        assertTrue(nia.optString("profile_picture_url").isNotBlank())
        host.post("admin_update_user", JSONObject().put("target_email", "nia@example.com").put("registration_status", "APPROVED"))

        // Home may only show after this re-check, since the approval was made outside the app.
        button(R.string.action_check_again).performClick()
        compose.waitForText(text(R.string.nav_title_home))
    }

    @Test
    fun logoutFromTheDrawerReturnsToTheAuthHub() {
        signIn(admin.getProperty("admin.email"), admin.getProperty("admin.password"))
        compose.waitForText(text(R.string.nav_title_home))
        // The drawer is opened by its icon's content description because the icon has no text.
        compose.onNodeWithContentDescription(text(R.string.open_menu_desc)).performClick()
        compose.waitForText(text(R.string.action_logout))
        compose.onNodeWithText(text(R.string.action_logout)).performScrollTo().performClick()
        compose.waitForText(text(R.string.nav_title_auth_hub))
    }
}
