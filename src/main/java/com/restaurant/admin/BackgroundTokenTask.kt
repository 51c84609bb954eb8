/*
 * Handles one of three jobs chosen by kind: logging a device-token send result in DebugActivity
 * (0), applying an account-switch result in DebugActivity (1), or POSTing a push token to a server
 * for MainActivity (2). The private primary constructor is reached only through the two secondary
 * ones. The MainActivity constructor fixes kind to 2 and passes the push token as payload, while
 * the DebugActivity constructor lets the caller pick kind and payload. run() casts activity and
 * payload to the types each kind expects, so payload and activity must match kind or the cast
 * throws ClassCastException.
 */
package com.restaurant.admin

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.restaurant.admin.utils.DebugLogger
import com.restaurant.admin.utils.LoginTestResult
import com.restaurant.admin.utils.TestResult
import debug.DebugFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL

// kind 0: device token result, 1: account switch result, 2: push token upload
class BackgroundTokenTask private constructor(
    val kind: Int,
    val activity: AppCompatActivity,
    val token: String,
    val payload: Any?
) : Runnable {

    /**
     * Used for push-token upload; kind is always 2, and fcmToken becomes the payload read by the
     * else branch of run().
     */
    constructor(activity: MainActivity, token: String, fcmToken: String) : this(2, activity, token, fcmToken)

    /**
     * Callers should pass kind 0 with a TestResult or kind 1 with a LoginTestResult, since run()
     * casts payload to those types.
     */
    constructor(payload: Any?, activity: DebugActivity, token: String, kind: Int) : this(kind, activity, token, payload)

    override fun run() {
        when (kind) {
            0 -> {
                val res = payload as TestResult
                val debug = activity as DebugActivity
                if (res.success) {
                    debug.log("✅ 设备令牌发送成功")
                    // Only the first 20 characters of the token are logged.
                    debug.log("令牌: ${token.take(20)}...")
                } else {
                    debug.log("❌ 设备令牌发送失败: ${res.error}")
                }
            }

            1 -> {
                val result = payload as LoginTestResult
                val debug = activity as DebugActivity
                if (result.success) {
                    debug.log("✅ 账号切换成功")
                    // In this kind, token holds the new account name rather than a device token.
                    debug.log("新账号: $token")
                    debug.log("用户ID: ${result.userId}")
                    debug.log("用户名: ${result.username}")
                    debug.log("用户类型: ${result.userType}")
                    debug.log("登录令牌: ${result.loginToken?.take(20)}...")
                    debug.log("登录时间: ${result.loginTime}")
                    // Null result fields are stored as empty strings.
                    DebugActivity.updateAccount(
                        debug,
                        result.userId ?: "",
                        result.username ?: "",
                        result.userType ?: "",
                        result.loginToken ?: ""
                    )
                    debug.log("发送设备令牌到服务器...")
                    // Launched on the IO dispatcher so the network send stays off the calling
                    // thread; the scope is created for this call alone.
                    CoroutineScope(Dispatchers.IO).launch { debug.sendDeviceTokenToServer() }
                    Toast.makeText(debug, "已切换到账号: $token", Toast.LENGTH_SHORT).show()
                    debug.log("刷新账号信息...")
                    debug.log(debug.buildDeviceInfo())
                    // Refreshed after updateAccount, so the summary is built from the switched
                    // account.
                    debug.deviceInfoTextView.text = DebugActivity.deviceInfoSummary()
                } else {
                    debug.log("❌ 账号切换失败")
                    debug.log("错误: ${result.error}")
                    Toast.makeText(debug, "账号切换失败: ${result.error}", Toast.LENGTH_LONG).show()
                }
            }

            else -> {
                val main = activity as MainActivity
                val fcmToken = payload as String
                var responseCode = 0
                var responseMsg = ""
                try {
                    // The endpoint is the build-configured base URL plus a fixed path.
                    val url = URL("${BuildConfig.PUSH_TOKEN_SERVER_URL}/api/admin/refreshPushToken")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // The token argument travels as a request header; the push token goes in the
                    // form body.
                    conn.setRequestProperty("WAKANDA_TOKEN", token)
                    conn.doOutput = true
                    // Allows 10 s to connect and 30 s to read the response.
                    conn.connectTimeout = 10000
                    conn.readTimeout = 30000

                    val postData = "pushToken=$fcmToken"
                    val os = conn.outputStream
                    os.write(postData.toByteArray(Charsets.UTF_8))
                    os.flush()
                    os.close()

                    responseCode = conn.responseCode
                    // Non-200 responses are read from errorStream, which can be null; in that case
                    // the message is empty.
                    val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
                    responseMsg = stream?.bufferedReader()?.use { it.readText() } ?: ""

                    // Success is logged only when debug flags are on, while a failure always also
                    // goes to Log.e.
                    if (responseCode == 200) {
                        if (DebugFlags.isEnabled(main)) {
                            DebugLogger.get().debugServer("✅ Token发送成功，响应码: $responseCode")
                            DebugLogger.get().debugServer("响应内容: $responseMsg")
                        }
                    } else {
                        Log.e("MainActivity", "❌ Token发送失败，响应码: $responseCode, 响应: $responseMsg")
                        if (DebugFlags.isEnabled(main)) {
                            DebugLogger.get().debugServer("❌ Token发送失败，响应码: $responseCode")
                            DebugLogger.get().debugServer("响应内容: $responseMsg")
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including connect or read timeouts, is logged and swallowed;
                    // nothing is retried and no result is passed back to MainActivity.
                    Log.e("MainActivity", "❌ Token发送异常", e)
                    if (DebugFlags.isEnabled(main)) {
                        DebugLogger.get().debugServer("❌ Token发送异常: ${e.message}")
                    }
                }
            }
        }
    }

}
