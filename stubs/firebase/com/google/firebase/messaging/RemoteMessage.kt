// Stand-in of Firebase Cloud Messaging's message, read from the extras the host hands in:
// "from", "google.message_id", "message_type", "gcm.notification.title", "gcm.notification.body";
// every other string extra is the message's data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    val from: String? get() = bundle.getString("from")
    val messageId: String? get() = bundle.getString("google.message_id")
    val messageType: String? get() = bundle.getString("message_type")

    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { it !in HOST_KEYS && !it.startsWith("google.") && !it.startsWith("gcm.") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()

    val notification: Notification?
        get() {
            val title = bundle.getString("gcm.notification.title")
            val body = bundle.getString("gcm.notification.body")
            return if (title == null && body == null) null else Notification(title, body)
        }

    class Notification(val title: String?, val body: String?)

    private companion object {
        val HOST_KEYS = setOf("from", "message_type", "collapse_key")
    }
}
