/*
 * Carries one payload into UI code and chooses what to do by kind. Kind 0 logs a string. Kind 1
 * reports a LoginTestResult and saves the session on success. Kind 2 reports a token Task's
 * outcome and then tests sending the token. Kind 3 reads user info from the page's localStorage,
 * and any other kind moves the WebView to a URL. Kinds 0–2 need a DebugActivity target and the
 * rest a MainActivity, and the payload type must match the kind or the casts throw. Because it
 * touches Toast and WebView, which Android requires on the main thread, it must be run there, for
 * example by posting it.
 */
package com.restaurant.admin

import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.restaurant.admin.utils.LoginTestResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DebugUiRunnable(
    val target: AppCompatActivity,
    val payload: Any,
    val kind: Int
) : Runnable {

    /**
     * Only reorders arguments and takes a DebugActivity, so it fits kinds 0–2.
     */
    constructor(payload: Any, activity: DebugActivity, kind: Int) : this(activity, payload, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as DebugActivity
                val message = payload as String
                activity.log(message)
            }
            1 -> {
                val activity = target as DebugActivity
                val result = payload as LoginTestResult
                if (result.success) {
                    activity.log("✅ 登录测试成功")
                    activity.log("用户ID: ${result.userId}")
                    activity.log("用户名: ${result.username}")
                    activity.log("用户类型: ${result.userType}")
                    activity.log("登录令牌: ${result.loginToken}")
                    activity.log("登录时间: ${result.loginTime}")
                    // Null fields become empty strings, so saveUserSession always gets non-null
                    // values; a successful result with a null loginToken is saved with an empty
                    // token.
                    DebugActivity.saveUserSession(activity, result.userId ?: "", result.username ?: "", result.userType ?: "", result.loginToken ?: "")
                    Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show()
                } else {
                    activity.log("❌ 登录测试失败")
                    activity.log("错误: ${result.error}")
                    Toast.makeText(activity, "登录失败: ${result.error}", Toast.LENGTH_LONG).show()
                }
            }
            2 -> {
                val activity = target as DebugActivity
                val task = payload as Task<*>
                if (task.isSuccessful) {
                    // Assumes the successful task's result is a String; any other type throws
                    // here.
                    val token = task.result as String
                    activity.log("✅ FCM Token获取成功")
                    activity.log("Token: $token")
                    activity.log("Token长度: ${token.length}")
                    // take(20) returns the whole string when it is shorter, so a 15-character
                    // token prints in full before the dots.
                    activity.log("Token前缀: ${token.take(20)}...")
                    activity.log("=== 测试发送Token到服务器 ===")
                    // The server test runs on the IO dispatcher only after all log lines above
                    // have been written.
                    CoroutineScope(Dispatchers.IO).launch { testSendTokenToServer(activity, token) }
                } else {
                    activity.log("❌ FCM Token获取失败")
                    // If a failed task carries no exception, the ?. calls print no trace and the
                    // message text becomes null in the log.
                    activity.log("错误: ${task.exception?.message}")
                    task.exception?.printStackTrace()
                }
            }
            3 -> {
                val activity = target as MainActivity
                val prefs = payload as SharedPreferences
                // Pairs the prefs with the activity so the script result below can be handled
                // together with the stored values.
                val callback = UserInfoCallback(prefs, activity)
                // The script tries three localStorage keys in order and parses the first that
                // holds data. It takes userId from userId, id or userInfo.userId, falling back to
                // 0, and picks name and role the same way. It always returns a JSON string: userId
                // 0 when nothing is found, plus an error field if parsing throws.
                // evaluateJavascript hands that return value to the callback in JSON form, so the
                // string arrives quoted.
                activity.webView.evaluateJavascript(
                    "(function(){\n" +
                        "    try {\n" +
                        "        // 尝试多个可能的localStorage键名\n" +
                        "        var userStore = null;\n" +
                        "        var keys = ['user-store', 'userStore', 'user_store'];\n" +
                        "        \n" +
                        "        for(var i=0; i<keys.length; i++){\n" +
                        "            var data = localStorage.getItem(keys[i]);\n" +
                        "            if(data){\n" +
                        "                userStore = JSON.parse(data);\n" +
                        "                console.log('[Android] 找到用户数据,键名:', keys[i]);\n" +
                        "                break;\n" +
                        "            }\n" +
                        "        }\n" +
                        "        \n" +
                        "        if(userStore){\n" +
                        "            var userId = userStore.userId || userStore.id || userStore.userInfo?.userId || 0;\n" +
                        "            var username = userStore.username || userStore.userName || userStore.name || '';\n" +
                        "            var roleType = userStore.roleType || userStore.role || '';\n" +
                        "            \n" +
                        "            console.log('[Android] 用户信息:', {userId, username, roleType});\n" +
                        "            \n" +
                        "            return JSON.stringify({userId, username, roleType});\n" +
                        "        }\n" +
                        "        \n" +
                        "        console.log('[Android] 未找到用户数据');\n" +
                        "        return JSON.stringify({userId:0});\n" +
                        "    }catch(e){\n" +
                        "        console.error('[Android] 获取用户信息失败:', e.message);\n" +
                        "        return JSON.stringify({userId:0, error: e.message});\n" +
                        "    }\n" +
                        "})();",
                    callback
                )
            }
            else -> {
                val activity = target as MainActivity
                val url = payload as String
                try {
                    val current = activity.webView.url
                    // In-page routing is tried only when the current page already starts with this
                    // prefix; a null URL or any other page gets a full loadUrl.
                    if (current != null && current.startsWith("https://admin.app.example")) {
                        // The script tries a global push hook, then a global router, each pushing
                        // the same fixed route. If neither is present or the push throws, it sets
                        // location.href to url, and it returns a label naming the path taken.
                        // ${"$"} emits a literal dollar sign so the script sees window.$router
                        // rather than a Kotlin template.
                        val js = """
                        (function(){
                            try {
                                if (window.__NOM_ROUTER_PUSH) {
                                    window.__NOM_ROUTER_PUSH('/device-simulator');
                                    return 'router';
                                }
                                if (window.${"$"}router) {
                                    window.${"$"}router.push('/device-simulator');
                                    return 'vue-router';
                                }
                            } catch (e) {
                                console.warn('[Android] router push failed', e);
                            }
                            window.location.href='$url';
                            return 'fallback';
                        })();
                    """.trimIndent()
                        // The label 'router', 'vue-router' or 'fallback' comes back through
                        // JsValueCallback(1).
                        activity.webView.evaluateJavascript(js, JsValueCallback(1))
                    } else {
                        activity.webView.loadUrl(url)
                    }
                } catch (e: Exception) {
                    // Any exception while reading the URL or evaluating the script falls back to
                    // loading url directly, so navigation is still attempted.
                    Log.e("MainActivity", "❌ 打开设备模拟面板失败，改为直接加载URL", e)
                    activity.webView.loadUrl(url)
                }
            }
        }
    }
}
