/*
 * Handles a WebView string result by kind: 0 stores a cleaned copy in the shared Ref holder, and
 * any other kind treats payload as MainActivity and checks the result for a logged-in page.
 */
package com.restaurant.admin

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref

class CallbackDispatcher(private val payload: Any, private val kind: Int) : ValueCallback<String> {
    @Suppress("UNCHECKED_CAST")
    override fun onReceiveValue(value: String?) {
        when (kind) {
            0 -> {
                val ref = payload as Ref.ObjectRef<String>
                // Trims, then drops every double quote, so "\"abc\"" becomes abc; null stays null.
                ref.element = value?.trim()?.replace("\"", "")
            }
            else -> {
                val activity = payload as MainActivity
                // 页面结果不含登录字样时视为已登录
                if (value != null && !value.contains("login") && !value.contains("登录")) {
                    MainActivity.handleLoginSuccess(activity)
                }
            }
        }
    }
}
