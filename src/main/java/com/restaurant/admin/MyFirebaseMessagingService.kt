/*
 * Receives FCM messages and turns each one into an order alert. onMessageReceived logs details
 * when the debug console is enabled, resolves the title and body, removes older channels and calls
 * sendNotification. On API 26+ sendNotification recreates the high-priority order channel, then
 * posts a notification that opens MainActivity. When the data payload carries both orderId and
 * tableId, OrderPrintService is then started as a foreground service with those ids.
 */
package com.restaurant.admin

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.restaurant.admin.printer.OrderPrintService
import com.restaurant.admin.utils.DebugLogger

/**
 * Firebase Cloud Messaging 服务
 * 处理推送通知
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    
    companion object {
        private const val TAG = "MyFirebaseMsgService"
        private const val CHANNEL_ID = "menu_links_channel"
        private const val CHANNEL_NAME = "Menu Links Notifications"
    }
    
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // 输出到调试控制台
        if (DebugActivity.isEnabled(this)) {
            DebugLogger.getInstance().debugPush("收到推送消息")
            DebugLogger.getInstance().debugPush("From: ${remoteMessage.from}")
            DebugLogger.getInstance().debugPush("Message ID: ${remoteMessage.messageId}")
            DebugLogger.getInstance().debugPush("Message Type: ${remoteMessage.messageType}")
        }
        
        // 处理数据载荷
        val title = remoteMessage.data["title"] ?: remoteMessage.notification?.title ?: "新订单"
        // Each field prefers the data payload, then the notification payload, then a fixed
        // default; for example, data title "A" with only a notification body "B" yields A and B,
        // and a message with neither yields the defaults.
        val body = remoteMessage.data["body"] ?: remoteMessage.notification?.body ?: "您有新的订单需要处理"
        
        if (DebugActivity.isEnabled(this)) {
            DebugLogger.getInstance().debugPush("推送标题: $title")
            DebugLogger.getInstance().debugPush("推送内容: $body")
        }
        
        // 删除旧的通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Runs on every message before sendNotification, so these older channels are gone
            // before the order notification is posted.
            NotificationHelper.deleteFcmFallbackChannel(notificationManager)
            NotificationHelper.deleteDefaultChannel(notificationManager)
            NotificationHelper.deleteHighImportanceChannel(notificationManager)
        }
        // The alert is posted before the print service starts, so it is already shown if starting
        // the print service fails.
        sendNotification(title, body)

        // 新订单推送：启动自动打印服务
        val orderId = remoteMessage.data["orderId"]
        val tableId = remoteMessage.data["tableId"]
        // Both ids are needed; a message with only one of them still notifies but starts no
        // printing.
        if (orderId != null && tableId != null) {
            val printIntent = Intent(this, OrderPrintService::class.java)
                .putExtra("orderId", orderId)
                .putExtra("tableId", tableId)
            // On API 26+ this goes through startForegroundService, and the started service then
            // has to call startForeground shortly after, or the system stops the app.
            androidx.core.content.ContextCompat.startForegroundService(this, printIntent)
        }
    }
    
    override fun onNewToken(token: String) {
        sendRegistrationToServer(token)
    }
    
    // Token 暂不上传
    private fun sendRegistrationToServer(token: String) {}
    
    private fun sendNotification(title: String?, messageBody: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already in the task, the activities above it are cleared.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        
        // Request code 0 with the same intent means every notification matches one PendingIntent,
        // so it must not be one-shot: each notification's tap and full-screen intent reuse it.
        // FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        
        // 自定义通知音效：res/raw/notification_sound
        val customSoundUri = Uri.parse("android.resource://${packageName}/raw/notification_sound")
        
        // 构建通知
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title ?: "Menu Links")
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(customSoundUri) // 自定义通知音效
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // 锁屏显示
            .setCategory(NotificationCompat.CATEGORY_MESSAGE) // 消息类通知
            .setShowWhen(true) // 显示时间戳
            .setWhen(System.currentTimeMillis()) // 设置通知时间
            .setVibrate(longArrayOf(0, 1000, 500, 1000))
            .setLights(0xFF0000FF.toInt(), 1000, 1000)
            .setOnlyAlertOnce(false) // 确保每次都提醒
            .setFullScreenIntent(pendingIntent, true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSound(customSoundUri)
        
        // 设置通知渠道（Android 8.0+）
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // On API 26+ the channel's sound, vibration, lights and importance decide how the alert
        // behaves; the builder's versions of these settings apply only on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 删除旧的通知渠道后重新创建
            // Deleting a channel also removes the notifications posted on it, so the channel is only
            // replaced while none of its order notifications is shown.
            if (notificationManager.activeNotifications.none { it.notification.channelId == CHANNEL_ID }) {
                NotificationHelper.deleteMenuLinksChannel(notificationManager)
            }
            NotificationHelper.deleteFcmFallbackChannel(notificationManager)
            NotificationHelper.deleteDefaultChannel(notificationManager)
            
            // If a channel with this id still exists, createNotificationChannel only updates its
            // name and description, so the sound and vibration below take effect only for a newly
            // created channel.
            val channel = NotificationHelper.createMenuLinksHighChannel()
            NotificationHelper.setMenuLinksDescription(channel)
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = Color.RED
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setShowBadge(true)
            channel.setBypassDnd(true)
            // 设置自定义音效
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build()
            channel.setSound(
                Uri.parse("android.resource://${packageName}/raw/notification_sound"),
                audioAttributes
            )
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            notificationManager.createNotificationChannel(channel)
        }
        
        // The id is the current time in milliseconds cut to Int, so each push normally gets its
        // own notification; two posted in the same millisecond replace each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }
    
}
