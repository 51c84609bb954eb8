/*
 * Runs diagnostic checks against the push server and the notification system. Each network test
 * moves to Dispatchers.IO and opens one HttpURLConnection to BuildConfig.WAKANDA_SERVER_URL plus a
 * path. It writes a JSON body for POST requests, reads the status code and then the body from
 * inputStream or errorStream, and turns the outcome into a TestResult, LoginTestResult or
 * PushTestResult. Every step is written to the shared DebugLogger. Exceptions raised inside each
 * method are caught and returned as a failed result carrying the message, so callers check success
 * instead of catching.
 */
package com.restaurant.admin.utils

import android.app.NotificationManager
import android.content.Context
import android.os.Build


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

import com.restaurant.admin.BuildConfig
import com.restaurant.admin.NotificationHelper

/**
 * 通知调试工具类
 * 集中所有调试功能，提供：
 * 1. 服务器连接测试
 * 2. Token上传测试
 * 3. 推送发送测试
 * 4. 登录测试
 * 5. 通知渠道测试
 */
class NotificationDebugger(private val context: Context) {

    companion object {
        private val allowedPaths = listOf(
            "/api/admin/refreshPushToken",
            "/wakanda/push/register",
            "/api/health",
            "/",
            "/wakanda/push/logs"
        )
    }

    /**
     * This is the shared singleton, so these lines land in the same buffer and reach the same
     * listener as every other DebugLogger user.
     */
    private val logger = DebugLogger.getInstance() // 获取单例实例

    /**
     * 测试服务器连接
     */
    suspend fun testServerConnection(): TestResult = withContext(Dispatchers.IO) {
        logger.debugServer("开始测试服务器连接")
        // Taken before connecting, so responseTime covers connecting, waiting and reading the
        // whole body.
        val startTime = System.currentTimeMillis()

        try {
            val url = URL("${BuildConfig.WAKANDA_SERVER_URL}${PushConfig.HEALTH_ENDPOINT}")
            logger.debugServer("测试服务器连接: $url")

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }

            // Reading responseCode sends the request and waits for the reply. A connect or read
            // taking over 5 seconds throws and ends in the catch block.
            val responseCode = connection.responseCode
            logger.debugServer("服务器连接测试响应码: $responseCode")

            // Only 200 counts as healthy here; other 2xx codes are reported as failures. This
            // differs from the token and push tests, which also accept 201.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                logger.debugServer("服务器连接成功，响应: $responseBody")
                TestResult(
                    success = true,
                    responseCode = responseCode,
                    responseBody = responseBody,
                    responseTime = System.currentTimeMillis() - startTime,
                    serverUrl = url.toString()
                )
            } else {
                // errorStream is null when the server sent no error body, so placeholder text is
                // stored instead.
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "无错误信息"
                logger.debugServer("服务器连接失败，错误: $errorBody")
                TestResult(
                    success = false,
                    error = "HTTP错误: $responseCode",
                    responseCode = responseCode,
                    responseBody = errorBody,
                    serverUrl = url.toString()
                )
            }
        } catch (e: Exception) {
            logger.debugServer("服务器连接测试异常: ${e.message}")
            // An exception result keeps the default responseCode of -1 and has no serverUrl, which
            // tells it apart from an HTTP failure.
            TestResult(
                success = false,
                error = "连接异常: ${e.message}"
            )
        }
    }

    /**
     * 登录测试
     */
    suspend fun testLogin(username: String, password: String): LoginTestResult = withContext(Dispatchers.IO) {
        // Posts the credentials as JSON and judges the login by the reply's success flag, not by
        // the status code alone.
        logger.debugServer("开始登录测试: $username")

        try {
            val url = URL("${BuildConfig.WAKANDA_SERVER_URL}/admin/login")
            logger.debugServer("登录测试请求: $url")

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // doOutput must be true before outputStream is requested, or HttpURLConnection
                // refuses to supply a request body stream.
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }

            // JSONObject escapes quotes, backslashes and control characters, so any username or
            // password becomes valid JSON.
            val loginData = JSONObject().apply {
                put("username", username)
                put("password", password)
            }.toString()

            // The password is masked only in this log line; the request body still carries it. It
            // is looked for as the JSON text holds it, quoted and escaped.
            logger.debugServer("发送登录请求: ${loginData.replace(JSONObject.quote(password), "\"***\"")}")

            // The body has to be written before responseCode is read. Once the response is being
            // read, the output stream can no longer be opened.
            connection.outputStream.use { os ->
                os.write(loginData.toByteArray())
                os.flush()
            }

            val responseCode = connection.responseCode
            logger.debugServer("登录测试响应码: $responseCode")

            // A 200 reply can still be a rejected login. success comes from the body's success
            // field (false when absent), and message becomes the error.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                // A 200 body that is not a JSON object throws here and is reported as a login
                // exception by the catch block.
                val jsonResult = JSONObject(responseBody)
                val success = jsonResult.optBoolean("success", false)
                val message = jsonResult.optString("message", "")

                if (success) {
                    logger.debugServer("登录成功: $responseBody")
                    LoginTestResult(
                        success = true,
                        userId = jsonResult.optString("user_id"),
                        username = jsonResult.optString("username"),
                        userType = jsonResult.optString("user_type"),
                        loginTime = jsonResult.optString("login_time"),
                        loginToken = jsonResult.optString("login_token")
                    )
                } else {
                    logger.debugServer("登录失败: $message")
                    LoginTestResult(
                        success = false,
                        error = message
                    )
                }
            } else {
                // The error body is only logged; the result carries just the status code.
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "无错误信息"
                logger.debugServer("登录请求失败: $errorBody")
                LoginTestResult(
                    success = false,
                    error = "HTTP错误: $responseCode"
                )
            }
        } catch (e: Exception) {
            logger.debugServer("登录测试异常: ${e.message}")
            LoginTestResult(
                success = false,
                error = "登录异常: ${e.message}"
            )
        }
    }

    /**
     * 测试通知渠道
     */
    fun testNotificationChannel(): NotificationChannelResult {
        logger.debugPermission("开始测试通知渠道")

        // Unlike the network tests, this runs on the caller's thread and is not suspend, since it
        // only calls NotificationManager.
        return try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 创建测试渠道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from API 26 (O). The channel comes from NotificationHelper
                // and gets its description, lights and vibration set here before it is registered.
                val channel = NotificationHelper.createMenuLinksChannel()
                NotificationHelper.setPushChannelDescription(channel)
                channel.enableLights(true)
                channel.enableVibration(true)
                // Registering an existing channel ID again keeps the user's settings for that
                // channel; Android updates only fields such as the name and description.
                notificationManager.createNotificationChannel(channel)

                logger.debugPermission("通知渠道创建成功")
                logger.debugPermission("渠道ID: menu_links_channel")
                logger.debugPermission("渠道名称: Menu Links Notifications")
                logger.debugPermission("重要性: 4")

                // These ID, name and importance values are written out here, not read back from
                // the registered channel. They match it only while NotificationHelper builds the
                // channel that way.
                NotificationChannelResult(
                    success = true,
                    channelId = "menu_links_channel",
                    channelName = "Menu Links Notifications",
                    importance = NotificationManager.IMPORTANCE_HIGH
                )
            } else {
                // Before API 26 there is nothing to create, so the test reports success with a
                // generic default channel.
                logger.debugPermission("Android版本低于8.0，无需创建通知渠道")
                NotificationChannelResult(
                    success = true,
                    channelId = "default",
                    channelName = "默认渠道",
                    importance = NotificationManager.IMPORTANCE_DEFAULT
                )
            }
        } catch (e: Exception) {
            logger.debugPermission("通知渠道测试失败: ${e.message}")
            NotificationChannelResult(
                success = false,
                error = "通知渠道测试失败: ${e.message}"
            )
        }
    }

    /**
     * 测试Token上传
     */
    suspend fun testSendTokenToServer(token: String): TestResult = withContext(Dispatchers.IO) {
        // Posts the given token to PushConfig.REFRESH_TOKEN_ENDPOINT using the same POST, JSON and
        // 10-second timeout steps as testLogin.
        logger.debugServer("开始测试Token上传")

        try {
            val url = URL("${BuildConfig.WAKANDA_SERVER_URL}${PushConfig.REFRESH_TOKEN_ENDPOINT}")
            logger.debugServer("Token上传测试请求: $url")

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }

            val tokenData = JSONObject().apply {
                put("token", token)
            }.toString()

            // Only the last 50 characters of the JSON are logged. For example, a 160-character
            // token that needs no escaping gives 172 characters of JSON, since {"token":""} adds
            // 12. The log then shows the token's last 48 characters followed by the closing quote
            // and brace.
            logger.debugServer("发送Token数据: ${tokenData.takeLast(50)}")

            connection.outputStream.use { os ->
                os.write(tokenData.toByteArray())
                os.flush()
            }

            val responseCode = connection.responseCode
            logger.debugServer("Token上传测试响应码: $responseCode")

            // Both 201 and 200 count as success; any other code, including other 2xx codes, is a
            // failure.
            if (responseCode == HttpURLConnection.HTTP_CREATED ||
                responseCode == HttpURLConnection.HTTP_OK) {
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                logger.debugServer("Token上传测试成功: $responseBody")

                TestResult(
                    success = true,
                    responseCode = responseCode,
                    responseBody = responseBody,
                    serverUrl = url.toString()
                )
            } else {
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "无错误信息"
                logger.debugServer("Token上传测试失败: $errorBody")

                TestResult(
                    success = false,
                    error = "HTTP错误: $responseCode",
                    responseCode = responseCode,
                    responseBody = errorBody,
                    serverUrl = url.toString()
                )
            }
        } catch (e: Exception) {
            logger.debugServer("Token上传测试异常: ${e.message}")
            // Also prints the stack trace to standard error, which the other tests don't do.
            e.printStackTrace()

            TestResult(
                success = false,
                error = "Token上传测试异常: ${e.message}"
            )
        }
    }

    /**
     * 测试广播推送
     */
    suspend fun sendBroadcastPush(title: String, body: String): PushTestResult = withContext(Dispatchers.IO) {
        // Posts a broadcast push to PushConfig.PUSH_ENDPOINT. Its timeouts come from PushConfig
        // instead of the fixed values used in the other tests.
        logger.debugServer("开始测试广播推送")

        try {
            val url = URL("${BuildConfig.WAKANDA_SERVER_URL}${PushConfig.PUSH_ENDPOINT}")
            logger.debugServer("广播推送请求: $url")

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                doOutput = true
                connectTimeout = PushConfig.CONNECT_TIMEOUT
                readTimeout = PushConfig.READ_TIMEOUT
            }

            // One timestamp is both sent in the body and used as the start time, so responseTime
            // also covers building the JSON, connecting and reading the reply.
            val timestamp = System.currentTimeMillis()
            val pushData = JSONObject().apply {
                // This body differs from sendTargetedPush's: global_message is true, and there is
                // no target_user_id, push_type or payload.
                put("global_message", true)
                put("title", title)
                put("body", body)
                put("timestamp", timestamp)
                put("sound", true)
                put("vibrate", true)
                put("notification_type", NotificationHelper.TYPE_ANNOUNCEMENT)
                put("send_by", "admin")
            }.toString()

            // Only the last 100 characters are logged, so a long title or body can push the start
            // of the JSON out of the log line.
            logger.debugServer("发送广播推送: ${pushData.takeLast(100)}")

            connection.outputStream.use { os ->
                os.write(pushData.toByteArray())
                os.flush()
            }

            val responseCode = connection.responseCode
            logger.debugServer("广播推送响应码: $responseCode")

            if (responseCode == HttpURLConnection.HTTP_CREATED ||
                responseCode == HttpURLConnection.HTTP_OK) {
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                logger.debugServer("广播推送成功: $responseBody")

                // pushId is the reply's _id field, or an empty string when it has none. A 2xx
                // reply that is not a JSON object throws here and is reported as a failure.
                val resultObject = JSONObject(responseBody)
                val pushId = resultObject.optString("_id")

                PushTestResult(
                    success = true,
                    pushId = pushId,
                    responseTime = System.currentTimeMillis() - timestamp
                )
            } else {
                // As in the other tests, the error body goes only to the log.
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "无错误信息"
                logger.debugServer("广播推送失败: $errorBody")

                PushTestResult(
                    success = false,
                    error = "HTTP错误: $responseCode"
                )
            }
        } catch (e: Exception) {
            logger.debugServer("广播推送测试异常: ${e.message}")

            // The error is the bare exception message, with fixed text when it is null. This
            // differs from the prefixed errors of the other tests.
            PushTestResult(
                success = false,
                error = e.message ?: "推送测试异常"
            )
        }
    }

    /**
     * 测试定向推送
     */
    suspend fun sendTargetedPush(title: String, body: String, userId: Long): PushTestResult = withContext(Dispatchers.IO) {
        // Same request flow as sendBroadcastPush, but the body addresses one user, and every
        // result, failed ones included, carries targetUserId.
        logger.debugServer("开始测试定向推送到用户: $userId")

        try {
            val url = URL("${BuildConfig.WAKANDA_SERVER_URL}${PushConfig.PUSH_ENDPOINT}")
            logger.debugServer("定向推送请求: $url")

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                doOutput = true
                connectTimeout = PushConfig.CONNECT_TIMEOUT
                readTimeout = PushConfig.READ_TIMEOUT
            }

            val timestamp = System.currentTimeMillis()
            val pushData = JSONObject().apply {
                put("title", title)
                put("body", body)
                put("push_type", "notification")
                // payload is serialised with toString before being put, so the server receives it
                // as a string holding JSON with its inner quotes escaped, not as a nested object.
                put("payload", JSONObject().apply {
                    put("urgent", false)
                    put("timestamp", timestamp)
                }.toString())
                put("timestamp", timestamp)
                put("sound", true)
                put("vibrate", true)
                put("notification_type", NotificationHelper.TYPE_ANNOUNCEMENT)
                put("send_by", "admin")
                // userId is a Long, so it goes out as a JSON number.
                put("target_user_id", userId)
                put("global_message", false)
            }.toString()

            logger.debugServer("发送定向推送: ${pushData.takeLast(100)}")

            connection.outputStream.use { os ->
                os.write(pushData.toByteArray())
                os.flush()
            }

            val responseCode = connection.responseCode
            logger.debugServer("定向推送响应码: $responseCode")

            if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                logger.debugServer("定向推送成功: $responseBody")

                val resultObject = JSONObject(responseBody)
                val pushId = resultObject.optString("_id")

                PushTestResult(
                    success = true,
                    pushId = pushId,
                    responseTime = System.currentTimeMillis() - timestamp,
                    targetUserId = userId
                )
            } else {
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "无错误信息"
                logger.debugServer("定向推送失败: $errorBody")

                PushTestResult(
                    success = false,
                    error = "HTTP错误: $responseCode",
                    targetUserId = userId
                )
            }
        } catch (e: Exception) {
            logger.debugServer("定向推送测试异常: ${e.message}")

            PushTestResult(
                success = false,
                error = e.message ?: "推送测试异常",
                targetUserId = userId
            )
        }
    }
}
