/*
 * Looks up localized text through LocalizedStrings, using the given language or, when none is
 * given, the one saved in preferences, with en as the default.
 */
package com.restaurant.admin.utils

import android.content.Context
import android.util.Log

object LanguageManager {
    fun translate(context: Context, key: String, language: String? = null): String {
        val currentLanguage = language ?: run {
            val prefs = context.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
            prefs.getString("current_language", "en") ?: "en"
        }
        return LocalizedStrings.translate(key, currentLanguage)
    }

    fun translateFormatted(context: Context, key: String, args: Array<Any>, language: String? = null): String {
        var template = translate(context, key, language)
        // If the arguments don't fit the template, the error is logged and the unformatted
        // template is returned instead of throwing.
        try {
            template = String.format(template, *args)
        } catch (e: Exception) {
            // 如果格式化失败，记录错误并返回原始模板
            Log.e("LanguageManager", "字符串格式化失败: key=$key, template=$template", e)
        }
        return template
    }
}
