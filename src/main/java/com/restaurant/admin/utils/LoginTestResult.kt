/*
 * Outcome of a login test: an error on failure, and the server's user fields on success.
 */
package com.restaurant.admin.utils

data class LoginTestResult(
    val success: Boolean,
    val error: String? = null,
    val userId: String? = null,
    val username: String? = null,
    val userType: String? = null,
    val loginTime: String? = null,
    val loginToken: String? = null
)
