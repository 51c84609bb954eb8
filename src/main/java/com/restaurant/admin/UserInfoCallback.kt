/*
 * Parses the user object returned by a WebView JavaScript evaluation and saves userId, username
 * and roleType to SharedPreferences. Two seconds later it runs MainUiTask kind 2, which fetches
 * and uploads the FCM token.
 */
package com.restaurant.admin

import android.content.SharedPreferences
import android.util.Log
import android.webkit.ValueCallback
import org.json.JSONObject

class UserInfoCallback(
    val prefs: SharedPreferences,
    val activity: MainActivity
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        try {
            // A JavaScript null or undefined result arrives as the string null and is skipped.
            if (!value.isNullOrEmpty() && value != "null") {
                // The JavaScript result arrives as a quoted, escaped JSON string
                val jsonStr = value.trim('"').replace("\\\"", "\"")
                val userObj = JSONObject(jsonStr)
                val userId = userObj.optLong("userId", 0)
                val username = userObj.optString("username", "")
                val userType = userObj.optString("roleType", "")
                // A missing or nonpositive userId, which optLong turns into 0, skips both the save
                // and the token upload.
                if (userId > 0) {
                    prefs.edit().apply {
                        putLong("user_id", userId)
                        putString("username", username)
                        putString("user_type", userType)
                        apply()
                    }
                    activity.handler.postDelayed(MainUiTask(activity, 2), 2000)
                }
            }
        } catch (e: Exception) {
            // Malformed JSON ends here; nothing is saved and no upload is scheduled.
            Log.e("MainActivity", "❌ 解析用户信息失败", e)
        }
    }

}
