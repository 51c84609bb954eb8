/*
 * Keeps the app process running in the background as a foreground service. On API 26+ onCreate
 * registers a notification channel, and every onStartCommand promotes the service to the
 * foreground with an ongoing notification that opens MainActivity when tapped. Returning
 * START_STICKY asks the system to recreate the service after killing it, and onBind returns null,
 * so the service can only be started, never bound.
 */
package com.restaurant.admin

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder

/**
 * 后台保活服务
 * 使用前台服务保持应用在后台运行，确保推送通知（订单通知）能正常接收
 */
class BackgroundService : Service() {
    
    companion object {
        private const val TAG = "BackgroundService"
        /**
         * Reused on every startForeground call, so repeated start commands update one notification
         * instead of adding more.
         */
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "background_service_channel"
        private const val CHANNEL_NAME = "后台服务"
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
    
    /**
     * 创建前台服务通知渠道
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These properties must be set before createNotificationChannel registers the channel,
            // because the system ignores later changes to a registered channel's lights, vibration
            // and sound.
            val channel = NotificationHelper.createBackgroundServiceChannel()
            channel.description = "保持应用在后台运行，确保及时收到订单通知"
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = Color.RED
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setShowBadge(true)
            channel.setBypassDnd(true)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, createNotification())
        // START_STICKY: 服务被系统杀死后会自动重启，保持保活效果
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * 创建前台服务通知
     */
    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with the same intent returns the same PendingIntent on each call, and
        // FLAG_UPDATE_CURRENT refreshes it; FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Menu Links 后台运行")
            .setContentText("应用正在后台运行，确保推送通知正常")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()
    }
}
