package com.melnovo.rs.notifications

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melnovo.rs.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RapidServiceMessagingServiceTest {
    @Test
    fun pushForActiveUserOpensItsScreenAndOneForAnotherUserPostsNothing() {
        val service = Robolectric.setupService(RapidServiceMessagingService::class.java)
        PushTokenRegistrar.syncCurrentToken(service, "Ann@x.com")
        RapidServiceMessagingService.createChannels(service)
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))

        // A push for another account must post nothing at all.
        service.onMessageReceived(RemoteMessage(mapOf("id" to "n0", "targetUserId" to "bob@x.com", "type" to "TASK_ASSIGNED")))
        assertTrue(notifications.allNotifications.isEmpty())

        service.onMessageReceived(
            RemoteMessage(mapOf("id" to "n1", "targetUserId" to "ann@x.com", "title" to "Transfer", "message" to "Ready",
                "type" to "TRANSFER_PENDING", "relatedId" to "T42"))
        )
        // single() asserts that exactly one notification was posted for Ann.
        val intent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        // The content intent decodes back to the transfer-detail route for relatedId T42, together
        // with the notification id n1.
        assertEquals(PushNavigationRequest(Screen.TransferDetail.createRoute("T42"), "n1"), PushNotificationRouter.fromIntent(intent))
    }
}
