/*
 * Asks a server for the latest release and, when its versionCode is above the installed one,
 * offers the update in a dialog. checkForUpdates runs the GET on the IO dispatcher and returns the
 * parsed VersionInfo only for a newer build, otherwise null. Its result is then passed to
 * showUpdateDialog on a UI thread, which wires the two click listeners and lets forceUpdate block
 * dismissal.
 */
package com.restaurant.admin.version

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.util.Log
import com.restaurant.admin.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 版本更新管理器
 * 
 * 通过服务器API检查新版本并提示用户更新
 */
class VersionChecker(val context: Context) {
    
    // 版本检查API地址
    private val VERSION_API = BuildConfig.VERSION_URL

    /**
     * 检查是否有新版本
     * @return VersionInfo? 如果有新版本返回版本信息，否则返回null
     */
    suspend fun checkForUpdates(): VersionInfo? = withContext(Dispatchers.IO) {
        try {
            // Read before the request; if reading it fails this is 0, so any server versionCode
            // above 0 counts as newer.
            val currentVersionCode = getCurrentVersionCode()
            
            val url = URL(VERSION_API)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Ten-second limits for connecting and for each read, so a stalled server ends in an
            // exception caught below and yields null.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            
            val responseCode = connection.responseCode
            // Any status other than 200 skips parsing and falls through to null without reading
            // the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val versionInfo = parseVersionInfo(response)
                
                // Strictly greater: a server versionCode of 42 against an installed 42 gives null,
                // while 43 returns the info.
                if (versionInfo != null && versionInfo.versionCode > currentVersionCode) {
                    return@withContext versionInfo
                }
            }
            
            null
        } catch (e: Exception) {
            Log.e("VersionChecker", "版本检查失败", e)
            null
        }
    }

    /**
     * 获取当前版本号
     */
    @Suppress("DEPRECATION")
    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From P on, longVersionCode is narrowed to Int, keeping only its low 32 bits.
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            Log.e("VersionChecker", "获取版本号失败", e)
            0
        }
    }
    
    /**
     * 解析版本信息JSON
     */
    private fun parseVersionInfo(json: String): VersionInfo? {
        return try {
            val jsonObject = JSONObject(json)
            // versionCode, versionName, downloadUrl and updateMessage are required, and a missing
            // one throws, giving null; the rest default to false, 0 or empty strings.
            VersionInfo(
                versionCode = jsonObject.getInt("versionCode"),
                versionName = jsonObject.getString("versionName"),
                downloadUrl = jsonObject.getString("downloadUrl"),
                updateMessage = jsonObject.getString("updateMessage"),
                forceUpdate = jsonObject.optBoolean("forceUpdate", false),
                minSupportedVersion = jsonObject.optInt("minSupportedVersion", 0),
                fileSize = jsonObject.optString("fileSize", ""),
                md5 = jsonObject.optString("md5", ""),
                releaseDate = jsonObject.optString("releaseDate", "")
            )
        } catch (e: Exception) {
            Log.e("VersionChecker", "解析版本信息失败", e)
            null
        }
    }

    /**
     * 显示更新对话框
     */
    fun showUpdateDialog(versionInfo: VersionInfo) {
        // Rechecks the installed code, so a VersionInfo that is not newer shows no dialog even
        // when passed in directly.
        val currentVersionCode = getCurrentVersionCode()
        val currentVersionName: String = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            Log.e("VersionChecker", "获取版本名称失败", e)
            "未知"
        }

        // 检查是否需要更新
        if (versionInfo.versionCode <= currentVersionCode) {
            return
        }

        AlertDialog.Builder(context)
            .setTitle("🎉 New Version Available")
            .setMessage(
                """
            Current Version: $currentVersionName ($currentVersionCode)
            Latest Version: ${versionInfo.versionName} (${versionInfo.versionCode})
            File Size: ${versionInfo.fileSize}
            Release Date: ${versionInfo.releaseDate}
            
            ${versionInfo.updateMessage}
            
            ${if (versionInfo.forceUpdate) "⚠️ This is a mandatory update" else ""}
        """.trimIndent()
            )
            .setPositiveButton("Update Now", UpdateClickListener(this, versionInfo))
            .setNegativeButton(if (versionInfo.forceUpdate) null else "Later", DismissClickListener(versionInfo))
            .setCancelable(!versionInfo.forceUpdate) // 强制更新时不可取消
            .show()
    }
}
