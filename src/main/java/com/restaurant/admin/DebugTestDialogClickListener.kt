/*
 * Runs a debug screen's login and push tests from dialog buttons, with one listener class
 * switching on mode. The login and push input dialogs build it from two EditText fields. In the
 * push case, once both fields are non-blank, it opens a target-picker list whose clicks go to a
 * second instance built from the plain title and content strings. The picked index chooses the
 * current account, a broadcast, or a further dialog whose Send button is handled by
 * SpecificUserPushListener. Network work is launched on Dispatchers.IO, so each click handler
 * returns at once.
 */
package com.restaurant.admin

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * mode 0: login test, the values are the username and password inputs.
 * mode 1: push test, the values are the title and content inputs; opens the push target picker.
 * mode 2: push target picker, the values are the title and content strings.
 */
class DebugTestDialogClickListener private constructor(
    val mode: Int,
    val firstValue: Any,
    val secondValue: Any,
    val activity: DebugActivity
) : DialogInterface.OnClickListener {

    /**
     * Wraps two input fields, so mode must be 0 or 1: any other value reaches the else branch,
     * whose String casts would throw ClassCastException on EditText values.
     */
    constructor(firstInput: EditText, secondInput: EditText, activity: DebugActivity, mode: Int) :
        this(mode, firstInput, secondInput, activity)

    /**
     * Fixes mode at 2 so onClick takes the else branch; the strings come from mode 1 and are
     * already trimmed.
     */
    constructor(activity: DebugActivity, title: String, content: String) :
        this(2, title, content, activity)

    /**
     * which matters only in the picker branch; in modes 0 and 1 every button index is handled the
     * same way.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                // Trimming makes whitespace-only entries count as empty, so they are rejected
                // below rather than sent.
                val username = (firstValue as EditText).text.toString().trim()
                val password = (secondValue as EditText).text.toString().trim()
                if (username.isNotEmpty() && password.isNotEmpty()) {
                    activity.log("使用账号: $username 进行登录测试")
                    // The log line above runs on the calling thread, and only the login call
                    // itself is moved to the IO dispatcher.
                    CoroutineScope(Dispatchers.IO).launch {
                        performLogin(activity, username, password)
                    }
                } else {
                    Toast.makeText(activity, "请输入用户名和密码", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val title = (firstValue as EditText).text.toString().trim()
                val content = (secondValue as EditText).text.toString().trim()
                if (title.isNotEmpty() && content.isNotEmpty()) {
                    activity.log("发送推送: $title - $content")
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("选择推送目标")
                    // The item's index arrives as which in the new listener: 0 is the current
                    // account, 1 is the broadcast and 2 asks for a user ID.
                    builder.setItems(
                        arrayOf(
                            "发送给当前账号 (测试账号关联)",
                            "发送给所有账号 (广播测试)",
                            "发送给指定用户ID (精确测试)"
                        ),
                        DebugTestDialogClickListener(activity, title, content)
                    )
                    builder.setNegativeButton("取消", null)
                    builder.show()
                } else {
                    Toast.makeText(activity, "请输入推送标题和内容", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val title = firstValue as String
                val content = secondValue as String
                when (which) {
                    0 -> {
                        // 发送给当前账号
                        activity.log("=== 发送给当前账号 ===")
                        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        // A missing user_id reads as 0, and 0 is treated below as not logged in.
                        val currentUserId = prefs.getLong("user_id", 0L)
                        val currentUsername = prefs.getString("username", "unknown")
                        
                        activity.log("当前账号: $currentUsername (ID: $currentUserId)")
                        
                        // For example, before any session has been saved, getLong returns 0, so a
                        // toast is shown and no push is launched.
                        if (currentUserId == 0L) {
                            activity.log("⚠️ 用户ID未设置,可能未正确登录")
                            Toast.makeText(activity, "用户ID无效,请重新登录", Toast.LENGTH_LONG).show()
                        } else {
                            CoroutineScope(Dispatchers.IO).launch {
                                sendPushToCurrentAccount(
                                    activity,
                                    title,
                                    content,
                                    currentUserId,
                                    currentUsername
                                )
                            }
                        }
                    }
                    1 -> {
                        // 发送给所有账号
                        activity.log("=== 发送给所有账号 (广播) ===")
                        CoroutineScope(Dispatchers.IO).launch {
                            sendPushToAllAccounts(activity, title, content)
                        }
                    }
                    // Opens a third dialog; the typed ID is checked only when Send is pressed, in
                    // SpecificUserPushListener.
                    2 -> {
                        // 发送给指定用户ID
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("指定用户ID")
                        
                        val input = EditText(activity)
                        input.hint = "输入目标用户ID"
                        // Because the field is prefilled, pressing Send without editing targets
                        // user ID 1.
                        input.setText("1")
                        
                        val layout = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            // setPadding takes pixels, so the space around the field varies with
                            // screen density.
                            setPadding(50, 40, 50, 10)
                            addView(input)
                        }
                        builder.setView(layout)
                        
                        builder.setPositiveButton("发送", SpecificUserPushListener(input, activity, title, content))
                        builder.setNegativeButton("取消", null)
                        builder.show()
                    }
                }
            }
        }
    }
}
