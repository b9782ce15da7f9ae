/*
 * Broadcast receiver that cancels the local notification whose integer id arrives in the intent
 * extra.
 */
package com.melnovo.rs.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationDismissReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_LOCAL_NOTIFICATION_ID = "rs_local_notification_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra(EXTRA_LOCAL_NOTIFICATION_ID, 0)
        // A missing extra defaults to 0, so a notification with id 0 is never cancelled here.
        if (notificationId == 0) return

        context
            .getSystemService(NotificationManager::class.java)
            ?.cancel(notificationId)
    }
}
