// Stand-in for com.google.firebase:firebase-messaging. The served AAR's FirebaseMessaging.getInstance()
// needs a default FirebaseApp, which needs the project's google-services settings, absent here, so it
// throws under Robolectric. Only the members the app calls: no Firebase Cloud Messaging is reached; the
// token is made here, once per process, and messages reach the service when something calls it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val localToken = "local-" + UUID.randomUUID()

    val token: Task<String> get() = Tasks.forResult(localToken)

    companion object {
        private val shared = FirebaseMessaging()
        @JvmStatic fun getInstance() = shared
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
