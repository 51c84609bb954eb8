/*
 * Handles Send in the specific-user dialog: it trims the typed ID and rejects blank, non-numeric
 * or non-positive values with a toast. It then launches the push on Dispatchers.IO with both the
 * parsed Long and the original text.
 */
package com.restaurant.admin

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SpecificUserPushListener(
    val input: EditText,
    val activity: DebugActivity,
    val title: String,
    val content: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val targetUserIdStr = input.text.toString().trim()
        if (targetUserIdStr.isEmpty()) {
            Toast.makeText(activity, "请输入用户ID", Toast.LENGTH_SHORT).show()
            return
        }
        
        activity.log("=== 发送给指定用户 ===")
        activity.log("目标用户ID: $targetUserIdStr")
        
        // "abc" and digits beyond the Long range both parse to null, and "-5" parses to -5, so all
        // three are rejected below; "42" passes as 42L.
        val targetUserId = targetUserIdStr.toLongOrNull()
        if (targetUserId == null || targetUserId <= 0) {
            activity.log("❌ 用户ID格式无效: $targetUserIdStr")
            Toast.makeText(activity, "用户ID必须是数字", Toast.LENGTH_SHORT).show()
            return
        }
        
        CoroutineScope(Dispatchers.IO).launch {
            sendPushToSpecificUser(activity, title, content, targetUserId, targetUserIdStr)
        }
    }
}
