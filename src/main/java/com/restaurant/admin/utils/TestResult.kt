package com.restaurant.admin.utils

/**
 * 网络测试结果
 */
data class TestResult(
    val success: Boolean,
    val error: String? = null,
    val responseCode: Int = -1,
    val responseBody: String? = null,
    val responseTime: Long = 0,
    val serverUrl: String? = null
)
