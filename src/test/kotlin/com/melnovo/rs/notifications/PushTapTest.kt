package com.melnovo.rs.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.melnovo.rs.MainActivity
import com.melnovo.rs.R
import com.melnovo.rs.agency.SignedInRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTapTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun push(type: String) = Intent(context, MainActivity::class.java).putExtra(PushNotificationRouter.EXTRA_TYPE, type)

    // The app is cold-started by tapping a push about a new registration.
    @get:Rule val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(push("USER_REGISTERED"))) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }
    private val rig = SignedInRig(compose).also {
        System.setProperty("rs.bridge.url", it.bridge.url)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After fun stop() = rig.bridge.stop()

    private fun tapped(intent: Intent) = compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }

    @Test
    fun aTappedPushOpensItsScreenOnceSignedInAndItsCloseActionDismissesIt() {
        rig.eventually { rig.shows(rig.str(R.string.nav_title_auth_hub)) }
        rig.tap(rig.str(R.string.nav_title_login))
        rig.eventually { rig.shows(rig.str(R.string.label_password)) }
        rig.type(rig.str(R.string.label_email), rig.email)
        rig.type(rig.str(R.string.label_password), rig.conf.getProperty("admin.password"))
        rig.tap(rig.str(R.string.nav_title_login))
        rig.eventually { rig.shows(rig.str(R.string.nav_title_central_users)) }

        // A push of a type the app does not know opens nothing.
        tapped(push("SOMETHING_ELSE"))
        rig.eventually { true }
        assertTrue(rig.shows(rig.str(R.string.nav_title_central_users)))

        val service = Robolectric.setupService(RapidServiceMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("id" to "n2", "targetUserId" to rig.email, "title" to "Task", "message" to "New task", "type" to "TASK_ASSIGNED")))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        val posted = shown.allNotifications.single()
        tapped(shadowOf(posted.contentIntent).savedIntent)
        rig.eventually { rig.shows(rig.str(R.string.nav_title_task_dashboard)) }

        context.sendBroadcast(shadowOf(posted.actions[0].actionIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shown.allNotifications.size)
    }
}
