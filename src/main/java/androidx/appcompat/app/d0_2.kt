package androidx.appcompat.app

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.graphics.Color

/**
 * Notification channel settings shared by the background service and the order notifications.
 * The setters only take effect before the channel is registered with NotificationManager.
 */
object d0_2 {

    /** A notification builder on the keep-alive service's channel. */
    fun b(context: Context): Notification.Builder = Notification.Builder(context, "background_service_channel")

    fun n(channel: NotificationChannel) {
        channel.description = "保持应用在后台运行，确保及时收到订单通知"
    }

    fun y(channel: NotificationChannel) {
        channel.enableLights(true)
    }

    fun z(channel: NotificationChannel) {
        channel.enableVibration(true)
    }

    fun A(channel: NotificationChannel) {
        channel.lightColor = Color.RED
    }

    fun B(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    fun C(channel: NotificationChannel) {
        channel.setShowBadge(true)
    }

    fun D(channel: NotificationChannel) {
        channel.setBypassDnd(true)
    }
}
