package com.restaurant.admin.utils

/**
 * Paths and timeouts of the push endpoints on the restaurant's server (BuildConfig.WAKANDA_SERVER_URL).
 */
object PushConfig {
    const val HEALTH_ENDPOINT = "/api/health"
    const val REFRESH_TOKEN_ENDPOINT = "/api/admin/refreshPushToken"
    const val PUSH_ENDPOINT = "/wakanda/push/register"
    const val CONNECT_TIMEOUT = 10000
    const val READ_TIMEOUT = 10000
}
