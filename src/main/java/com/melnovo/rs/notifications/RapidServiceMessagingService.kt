/*
 * Receives push messages and posts them as system notifications on one high-importance channel,
 * dropping messages addressed to a user other than the active one. Token refreshes go to
 * PushTokenRegistrar. Each notification opens the app with the message's id, type and related id
 * as extras, and has a close action aimed at NotificationDismissReceiver.
 */
package com.melnovo.rs.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melnovo.rs.R

class RapidServiceMessagingService : FirebaseMessagingService() {
    companion object {
        private const val CHANNEL_ID = "rs_notifications"

        fun createChannels(context: Context) {
            // Creating a channel whose id already exists does not reset an importance the user has
            // changed.
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Rapid Service", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    override fun onNewToken(token: String) {
        PushTokenRegistrar.onNewToken(this, token)
    }

    /**
     * The data carries the bridge's notification fields (id, targetUserId, title, message, type,
     * relatedId). A message for another user than the one active on this device posts nothing.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (!PushTokenRegistrar.isForActiveUser(this, data["targetUserId"].orEmpty())) return
        val id = data["id"].orEmpty()
        // Non-zero, since the dismiss receiver ignores a zero id.
        val localId = id.hashCode().takeIf { it != 0 } ?: 1
        // Without a launch intent for this package no notification is posted.
        val open = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // SINGLE_TOP with CLEAR_TOP brings a running instance of the launch activity forward
        // instead of stacking a second one.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(PushNotificationRouter.EXTRA_NOTIFICATION_ID, id)
            .putExtra(PushNotificationRouter.EXTRA_TYPE, data["type"].orEmpty())
            .putExtra(PushNotificationRouter.EXTRA_RELATED_ID, data["relatedId"].orEmpty())
        val dismiss = Intent(this, NotificationDismissReceiver::class.java)
            .putExtra(NotificationDismissReceiver.EXTRA_LOCAL_NOTIFICATION_ID, localId)
        // localId serves as the notification id and both request codes, so a message with the same
        // id replaces the earlier notification and its intents; FLAG_UPDATE_CURRENT refreshes the
        // extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.rapidservicelogo)
            .setContentTitle(data["title"])
            .setContentText(data["message"])
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, localId, open, flags))
            .addAction(0, getString(R.string.close), PendingIntent.getBroadcast(this, localId, dismiss, flags))
            .build()
        getSystemService(NotificationManager::class.java)?.notify(localId, notification)
    }
}
