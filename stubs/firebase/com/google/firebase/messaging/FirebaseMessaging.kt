// Stand-in of Firebase Cloud Messaging's client (it needs Google Play services on the device, which
// no machine here has). Only what the app calls: getInstance().token. The token is made once at
// random and kept in the app's own SharedPreferences, as the real one is kept for the install.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Application
            val prefs = app.getSharedPreferences("firebase_messaging_standin", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: (UUID.randomUUID().toString().replace("-", "") + ":standin-" + UUID.randomUUID())
                    .also { prefs.edit().putString("token", it).commit() }
            return Tasks.forResult(token)
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
