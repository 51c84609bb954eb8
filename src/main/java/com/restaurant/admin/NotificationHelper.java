/*
 * Wraps notification channel calls around fixed channel IDs. It builds the menu links, order print
 * and background service channels, sets descriptions, lights, vibration, sound and badges on them,
 * and deletes channels under older or FCM IDs. Only createMenuLinksNotificationChannel registers a
 * channel itself. Channels from the other creators must be configured by the caller and then
 * passed to NotificationManager.createNotificationChannel. NotificationChannel and the channel-ID
 * form of Notification.Builder need API 26 or higher.
 */
package com.restaurant.admin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

public abstract class NotificationHelper {

    /** notification_type of the test pushes sent from the debug tools. */
    public static final String TYPE_ANNOUNCEMENT = "announcement";

    /** Registers the order notification channel with its description. */
    public static void createMenuLinksNotificationChannel(Context context) {
        NotificationChannel channel = createMenuLinksChannel();
        setMenuLinksDescription(channel);
        // If a channel with this ID already exists, the platform updates its name and description
        // but not its sound, lights or vibration.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    
    public static NotificationChannel createMenuLinksChannel() {
        // Shares the menu_links_channel ID with createMenuLinksHighChannel, which uses
        // IMPORTANCE_MAX instead, so both describe one channel on the device.
        return new NotificationChannel("menu_links_channel", "Menu Links Notifications", NotificationManager.IMPORTANCE_HIGH);
    }
    
    public static void setMenuLinksDescription(NotificationChannel channel) {
        channel.setDescription("Menu Links推送通知渠道");
    }
    
    public static void disableLights(NotificationChannel channel) {
        channel.enableLights(false);
    }
    
    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }
    
    public static void setChannelSound(NotificationChannel channel, Uri soundUri) {
        // The audio attributes argument is null. Like lights and vibration, sound only takes
        // effect if it is set before the channel is first registered.
        channel.setSound(soundUri, null);
    }
    
    /**
     * Each delete removes one fixed channel ID. Creating that ID again later restores the deleted
     * channel with its earlier settings.
     */
    public static void deleteDefaultChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("default");
    }
    
    public static void deleteHighImportanceChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("high_importance_channel");
    }
    
    public static void deleteMenuLinksChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("menu_links_channel");
    }
    
    public static NotificationChannel createOrderPrintChannel() {
        // Low importance posts without sound. createOrderPrintNotificationBuilder targets this
        // same ID, so this channel must be registered before notifications built there are posted.
        return new NotificationChannel("order_print_channel", "订单打印服务", NotificationManager.IMPORTANCE_LOW);
    }
    
    public static NotificationChannel createBackgroundServiceChannel() {
        return new NotificationChannel("background_service_channel", "后台服务", NotificationManager.IMPORTANCE_HIGH);
    }
    
    public static NotificationChannel createMenuLinksHighChannel() {
        // Uses the same ID as createMenuLinksChannel with a higher importance. Once the channel
        // exists, re-registering it does not raise its importance.
        return new NotificationChannel("menu_links_channel", "Menu Links Notifications", NotificationManager.IMPORTANCE_MAX);
    }
    
    public static void deleteFcmFallbackChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("fcm_fallback_notification_channel");
    }
    
    public static void deleteFcmDefaultChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("fcm_default_channel");
    }
    
    public static void setPushChannelDescription(NotificationChannel channel) {
        channel.setDescription("推送通知渠道");
    }
    
    /**
     * With badges off, notifications on this channel add no launcher badge.
     */
    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
    
    public static void readChannelId(NotificationChannel channel) {
        channel.getId();
    }

    public static Notification.Builder createOrderPrintNotificationBuilder(Context context) {
        return new Notification.Builder(context, "order_print_channel");
    }

    public static void setAutoPrintDescription(NotificationChannel channel) {
        channel.setDescription("FCM触发的自动打印服务");
    }

    public static void setMenuLinksPushDescription(NotificationChannel channel) {
        channel.setDescription("Menu Links push notification channel");
    }
}
