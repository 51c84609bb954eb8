// Stand-in of Firebase Cloud Messaging's service base class. The host delivers a push as an intent
// with action com.google.firebase.MESSAGING_EVENT whose extras are the message (see RemoteMessage);
// a new token arrives as the extra "token".
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val token = extras.getString("token")
            if (token != null) onNewToken(token) else onMessageReceived(RemoteMessage(extras))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
