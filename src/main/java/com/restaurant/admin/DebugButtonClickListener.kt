/*
 * Dispatches taps on the debug screen's buttons by the mode fixed at construction, so one listener
 * class serves every button and each instance carries its own number. Inside with(activity),
 * logBuffer, logTextView, appendLog and the test helpers resolve on the DebugActivity, which is
 * also the Context for dialogs, toasts and permission checks. Modes 2 to 7 first write a header
 * line to the log, then call an activity helper or open a dialog whose button calls one. Mode 7
 * hands its menu to DebugDialogClickListener, whose index-to-account table must stay in the same
 * order as the labels here. Any mode outside 0 to 7 opens showTools.
 */
package com.restaurant.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 调试页面按钮监听器，处理测试功能按钮点击事件
class DebugButtonClickListener(
    private val activity: DebugActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        with(activity) {
            when (mode) {
                0 -> {
                    // The report is built before the copy is logged, so the clipboard holds the
                    // log as it stood at the tap and not the confirmation line appended below.
                    val debugInfo = buildString {
                        appendLine("=== 推送调试信息 ===")
                        appendLine("生成时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
                        appendLine("设备: ${Build.MANUFACTURER} ${Build.MODEL}")
                        appendLine("Android版本: ${Build.VERSION.RELEASE}")
                        appendLine("应用版本: ${appVersion()}")
                        appendLine()
                        appendLine("=== 调试日志 ===")
                        append(logBuffer.toString())
                    }
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("推送调试信息", debugInfo)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "调试信息已复制到剪贴板", Toast.LENGTH_LONG).show()
                    appendLog("✅ 调试信息已复制到剪贴板")
                }

                1 -> {
                    // The buffer and the visible text are both cleared before the marker is
                    // appended, so the log restarts with that marker instead of staying empty.
                    logBuffer.clear()
                    logTextView.text = ""
                    appendLog("=== 日志已清空 ===")
                }

                2 -> {
                    appendLog("=== 开始测试FCM Token ===")
                    testFCMToken()
                }

                3 -> {
                    appendLog("=== 开始测试服务器连接 ===")
                    testServerConnection()
                }

                4 -> {
                    appendLog("=== 开始测试通知权限 ===")
                    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU,
                    // API 33). Below that no grant is needed, so the test notification is sent
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(
                                this,
                                android.Manifest.permission.POST_NOTIFICATIONS
                            )
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            appendLog("❌ 通知权限未授予")
                            appendLog("请求通知权限...")
                            // The request is asynchronous and its answer returns to the activity
                            // tagged with request code 1001, so no test notification is sent on
                            // this path.
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                                1001
                            )
                        } else {
                            appendLog("✅ 通知权限已授予")
                            sendTestNotification()
                        }
                    } else {
                        appendLog("✅ Android 13以下版本，无需通知权限")
                        sendTestNotification()
                    }
                }

                5 -> {
                    appendLog("=== 开始测试登录 ===")
                    val builder = android.app.AlertDialog.Builder(this)
                    builder.setTitle("测试登录")
                    // Both fields are prefilled so a test login takes one tap. The button lambda
                    // reads their text only when pressed, so edits made in the dialog are used.
                    val usernameInput = android.widget.EditText(this).apply {
                        hint = "用户名"
                        setText("admin")
                    }
                    val passwordInput = android.widget.EditText(this).apply {
                        hint = "密码"
                        // The password variation masks the typed characters.
                        inputType =
                            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                        setText("password")
                    }
                    val layout = android.widget.LinearLayout(this).apply {
                        orientation = android.widget.LinearLayout.VERTICAL
                        setPadding(50, 40, 50, 10)
                        addView(usernameInput)
                        addView(passwordInput)
                    }
                    builder.setView(layout)
                    builder.setPositiveButton("登录") { _, _ ->
                        testLogin(usernameInput.text.toString(), passwordInput.text.toString())
                    }
                    // A null listener only dismisses the dialog, so cancelling leaves just the
                    // header line in the log.
                    builder.setNegativeButton("取消", null)
                    builder.show()
                }

                6 -> {
                    appendLog("=== 开始发送测试推送 ===")
                    val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    // A missing key reads as false, so a fresh install is treated as logged out
                    // and no dialog opens.
                    val isLoggedIn = sharedPref.getBoolean("is_logged_in", false)
                    if (!isLoggedIn) {
                        appendLog("❌ 请先登录后再测试推送")
                        Toast.makeText(this, "请先登录后再测试推送", Toast.LENGTH_SHORT).show()
                    } else {
                        val builder = android.app.AlertDialog.Builder(this)
                        builder.setTitle("发送测试推送")
                        val titleInput = android.widget.EditText(this).apply {
                            hint = "推送标题"
                            setText("测试推送")
                        }
                        val bodyInput = android.widget.EditText(this).apply {
                            hint = "推送内容"
                            setText("这是一条测试推送消息")
                        }
                        val layout = android.widget.LinearLayout(this).apply {
                            orientation = android.widget.LinearLayout.VERTICAL
                            setPadding(50, 40, 50, 10)
                            addView(titleInput)
                            addView(bodyInput)
                        }
                        builder.setView(layout)
                        builder.setPositiveButton("发送") { _, _ ->
                            sendTestPush(titleInput.text.toString(), bodyInput.text.toString())
                        }
                        builder.setNegativeButton("取消", null)
                        builder.show()
                    }
                }

                7 -> {
                    appendLog("=== 开始测试账号切换 ===")
                    val builder = android.app.AlertDialog.Builder(this)
                    builder.setTitle("测试账号切换")
                    val accounts = arrayOf(
                        "admin (管理员)",
                        "test1 (测试用户1)",
                        "test2 (测试用户2)",
                        "manager (经理)",
                        "staff (员工)"
                    )
                    // With mode 2, DebugDialogClickListener takes the tapped index 0 to 4 and
                    // calls testLogin for the account at that position. Reordering or inserting
                    // labels here would log in as a different account than the one shown.
                    builder.setItems(accounts, DebugDialogClickListener(this, 2))
                    builder.setNegativeButton("取消", null)
                    builder.show()
                }

                else -> showTools()
            }
        }
    }
}
