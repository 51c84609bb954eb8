package com.restaurant.admin.utils

/**
 * 推送测试结果
 */
data class PushTestResult(
    val success: Boolean,
    val error: String? = null,
    val pushId: String? = null,
    val responseTime: Long = 0,
    val targetUserId: Long? = null
)
