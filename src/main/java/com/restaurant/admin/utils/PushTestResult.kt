package com.restaurant.admin.utils

/**
 * 推送测试结果
 */
data class PushTestResult(
    @JvmField val success: Boolean,
    @JvmField val error: String? = null,
    @JvmField val pushId: String? = null,
    @JvmField val responseTime: Long = 0,
    @JvmField val targetUserId: Long? = null
)
