package com.restaurant.admin.utils

/**
 * 网络测试结果
 */
data class TestResult(
    @JvmField val success: Boolean,
    @JvmField val error: String? = null,
    @JvmField val responseCode: Int = -1,
    @JvmField val responseBody: String? = null,
    @JvmField val responseTime: Long = 0,
    @JvmField val serverUrl: String? = null
)
