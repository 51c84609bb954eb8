/*
 * Starts the new APK's download through the system DownloadManager when the update button is
 * pressed. It takes the context from the VersionChecker and the URL and name from the VersionInfo.
 * It enqueues the request, records the download in private preferences and shows a toast. If any
 * of that throws, it shows the error and falls back to opening the URL with an ACTION_VIEW intent;
 * a failure there is only logged.
 */
package com.restaurant.admin.version

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast

/**
 * 更新按钮点击监听器
 */
class UpdateClickListener(
    private val versionChecker: VersionChecker,
    private val versionInfo: VersionInfo
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val context = versionChecker.context
        val versionName = versionInfo.versionName
        try {
            // 使用系统下载管理器下载
            val downloadUrl = versionInfo.downloadUrl
            val uri = Uri.parse(downloadUrl)
            val request = DownloadManager.Request(uri).apply {
                setTitle("Bistro Hub Update")
                setDescription("Downloading ${versionName}...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The APK goes to the public Downloads folder under a name built from versionName,
                // e.g. 2.1.0 gives BistroHub-2.1.0.apk.
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "BistroHub-${versionName}.apk")
                setMimeType("application/vnd.android.package-archive")
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or
                        DownloadManager.Request.NETWORK_MOBILE)
                setAllowedOverRoaming(false)
            }

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE)
                    as DownloadManager
            val downloadId = downloadManager.enqueue(request)

            // 保存下载信息
            val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
            // Stores the id returned by enqueue under download_id, with the version name and URL,
            // so the download can be found after this listener returns; apply writes
            // asynchronously.
            prefs.edit()
                .putLong("download_id", downloadId)
                .putString("version_name", versionName)
                .putString("download_url", downloadUrl)
                .apply()

            Toast.makeText(context,
                "开始下载更新，完成后请点击通知安装",
                Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            Log.e("VersionChecker", "下载失败", e)
            Toast.makeText(context, "下载失败: ${e.message}",
                Toast.LENGTH_LONG).show()

            // 降级到浏览器下载
            try {
                val downloadUrl = versionInfo.downloadUrl
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                // The context may not be an Activity, so NEW_TASK is needed for startActivity to
                // work outside an activity stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e2: Exception) {
                Log.e("VersionChecker", "打开浏览器失败", e2)
            }
        }
    }
}
