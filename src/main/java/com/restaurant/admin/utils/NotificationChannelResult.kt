package com.restaurant.admin.utils

/**
 * 通知渠道测试结果
 */
data class NotificationChannelResult(
    val success: Boolean,
    val error: String? = null,
    val channelId: String? = null,
    val channelName: String? = null,
    val importance: Int = -1
)
