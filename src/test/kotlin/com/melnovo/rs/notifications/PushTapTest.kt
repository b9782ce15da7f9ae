/*
 * Cold-starts MainActivity from a launch intent that carries a push type, signs in as the admin,
 * and then checks push routing. The cold-start push's screen opens once signed in. A push of an
 * unknown type leaves the screen as it is. A notification the messaging service posts opens the
 * task dashboard and marks its inbox entry read, and its first action dismisses it. Taps are
 * simulated by handing the saved intents of pending intents to the running activity.
 */
package com.melnovo.rs.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.melnovo.rs.AppHost
import com.melnovo.rs.MainActivity
import com.melnovo.rs.R
import com.melnovo.rs.passTime
import com.melnovo.rs.waitFor
import com.melnovo.rs.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bridge.loadConfig

@RunWith(RobolectricTestRunner::class)
class PushTapTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val admin = loadConfig()
    // As the messaging service builds it (the launch intent), so the activity scenario keeps following the activity.
    private fun push(type: String) = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.putExtra(PushNotificationRouter.EXTRA_TYPE, type)

    // The app is cold-started by tapping a push about a new registration.
    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(push("USER_REGISTERED"))) { rule ->
        var activity: MainActivity? = null
        // onActivity hands over the activity the scenario holds at that moment, and the !! fails
        // if there is none.
        rule.scenario.onActivity { activity = it }
        activity!!
    }
    private val host = AppHost()
    /**
     * The host is the outer rule, so the bridge is up before the activity launches and stops after
     * the compose rule is torn down.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun text(id: Int) = context.getString(id)
    private fun tap(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction()).performClick()
    /**
     * The intent goes to the already-running activity's onNewIntent on the UI thread, as a tap on
     * a push does when the app is open.
     */
    private fun tapped(intent: Intent) = compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }

    @Test
    fun aTappedPushOpensItsScreenOnceSignedInAndItsCloseActionDismissesIt() {
        compose.waitForText(text(R.string.nav_title_auth_hub))
        tap(R.string.nav_title_login)
        compose.passTime(1_000)
        compose.onNodeWithText(text(R.string.label_email)).performTextInput(admin.getProperty("admin.email"))
        compose.onNodeWithText(text(R.string.label_password)).performTextInput(admin.getProperty("admin.password"))
        tap(R.string.nav_title_login)
        // Landing on central users after sign-in is the USER_REGISTERED push from the cold start
        // being honored.
        compose.waitForText(text(R.string.nav_title_central_users))

        // A push of a type the app does not know opens nothing.
        tapped(push("SOMETHING_ELSE"))
        compose.passTime(1_000)
        assertTrue(compose.onAllNodes(hasText(text(R.string.nav_title_central_users))).fetchSemanticsNodes().isNotEmpty())

        // The inbox holds the notification the push is about, unread.
        val inbox = JSONObject().put("targetUserId", admin.getProperty("admin.email"))
        host.post("save_notification", JSONObject(inbox.toString()).put("id", "n2").put("title", "Task").put("message", "New task").put("isRead", 0))
        val service = Robolectric.setupService(RapidServiceMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("id" to "n2", "targetUserId" to admin.getProperty("admin.email"),
            "title" to "Task", "message" to "New task", "type" to "TASK_ASSIGNED")))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        // single() also asserts that the service posted exactly one notification.
        val posted = shown.allNotifications.single()
        tapped(shadowOf(posted.contentIntent).savedIntent)
        compose.waitForText(text(R.string.nav_title_task_dashboard))
        // getJSONObject(0) reads n2 because it is the only notification saved for this admin.
        compose.waitFor("n2 was not marked read") { // opened, it is read
            host.post("get_notifications", JSONObject(inbox.toString())).getJSONArray("notifications").getJSONObject(0).optInt("isRead") == 1
        }

        // The broadcast is delivered by idling the main looper. The empty list afterwards shows
        // that the first action cancels the notification.
        context.sendBroadcast(shadowOf(posted.actions[0].actionIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shown.allNotifications.size)
    }
}
