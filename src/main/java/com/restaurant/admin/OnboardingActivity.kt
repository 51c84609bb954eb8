/*
 * Walks the user through a four-step setup: notification permission, battery-optimization
 * exemption, the app's notification settings page and a finish screen. currentStep holds the
 * position; the buttons and the permission and activity-result callbacks advance it with
 * ++currentStep and pass it to showStep, which redraws the texts and the progress line.
 * finishSetup rebuilds the order notification channel on API 26+, saves has_launched in app_prefs
 * and replaces the task with MainActivity. All text goes through localize, which picks Chinese for
 * zh locales and English otherwise.
 */
package com.restaurant.admin

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit

/**
 * 引导页Activity
 * 首次启动时显示，引导用户完成权限设置
 */
open class OnboardingActivity : AppCompatActivity() {
    
    companion object {
        const val FIRST_STEP = 0
    }

    /**
     * Index of the shown step, from 0 to 3; it is not kept in savedInstanceState, so a recreated
     * activity starts again at step 0.
     */
    var currentStep = 0
    /**
     * Used only for the progress text and for handleSkip's last-step test; showStep and
     * handleAction handle steps 0 to 3 by number, so changing this value also needs matching
     * branches there.
     */
    open val totalSteps = 4
    
    private lateinit var titleText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var actionButton: Button
    private lateinit var skipButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must provide titleText, descriptionText, actionButton, skipButton and
        // progressText; updateProgress looks up progressText on every call.
        setContentView(R.layout.activity_onboarding)
        
        titleText = findViewById(R.id.titleText)
        descriptionText = findViewById(R.id.descriptionText)
        actionButton = findViewById(R.id.actionButton)
        skipButton = findViewById(R.id.skipButton)
        
        // 设置按钮点击事件
        actionButton.setOnClickListener { handleAction() }
        skipButton.setOnClickListener { handleSkip() }
        
        // 更新进度文本
        updateProgress()
        
        // 显示第一步
        showStep(currentStep)
    }

    /**
     * 显示指定步骤
     */
    open fun showStep(step: Int) {
        // Progress is drawn from currentStep, not from step; every caller passes currentStep
        // itself, so the two agree.
        updateProgress()
        
        // A step outside 0 to 3 matches no branch and leaves the previous texts on screen.
        when (step) {
            0 -> {
                // 第一步：请求通知权限
                titleText.text = localize("🔔 启用通知权限", "🔔 Enable Notifications")
                descriptionText.text = localize(
                    "请为应用授予通知权限，以便及时接收新订单提醒。\n\n如果未开启通知，可能会错过订单。",
                    "To receive order notifications, please allow notification permissions.\n\nWithout this permission you may miss new orders."
                )
                actionButton.text = localize("去开启", "Allow Notifications")
                skipButton.text = localize("稍后设置", "Skip")
                skipButton.visibility = View.VISIBLE
            }
            1 -> {
                // 第二步：电池优化
                titleText.text = localize("🔋 关闭电池优化", "🔋 Disable Battery Optimization")
                descriptionText.text = localize(
                    "为了保证后台仍能接收通知，请为本应用关闭电池优化。\n\n这样可以防止系统在后台杀死应用。",
                    "To keep notifications working in the background, please disable battery optimization for this app.\n\nThis prevents the system from killing the app."
                )
                actionButton.text = localize("去设置", "Open Settings")
                skipButton.text = localize("稍后设置", "Skip")
                skipButton.visibility = View.VISIBLE
            }
            2 -> {
                // 第三步：通知详情设置
                titleText.text = localize("⚙️ 配置通知详情", "⚙️ Configure Notification Settings")
                descriptionText.text = localize(
                    "请依次检查以下设置：\n\n" +
                    "• 锁屏通知：显示在锁屏上\n" +
                    "• 提醒样式：允许横幅提示\n" +
                    "• 声音：开启通知声音\n" +
                    "• 震动：允许震动提醒",
                    "Please review the following notification options:\n\n" +
                    "• Lock Screen: show notifications on lock screen\n" +
                    "• Banner: allow heads-up banners\n" +
                    "• Sound: play notification tone\n" +
                    "• Vibration: enable vibration"
                )
                actionButton.text = localize("去设置", "Open Settings")
                skipButton.text = localize("稍后设置", "Skip")
                skipButton.visibility = View.VISIBLE
            }
            3 -> {
                // 第四步：完成
                titleText.text = localize("✅ 设置完成！", "✅ Setup Complete!")
                descriptionText.text = localize(
                    "所有必要权限都已设置完成。\n\n现在您可以正常接收订单通知。\n\n点击“完成”开始使用应用。",
                    "All necessary permissions have been configured.\n\nYou can now receive order notifications properly.\n\nTap 'Finish' to start using the app."
                )
                actionButton.text = localize("完成", "Finish")
                // Skip is hidden on the last step, so finishing goes through the action button.
                skipButton.visibility = View.GONE
            }
        }
    }

    /**
     * 处理主操作按钮
     */
    private fun handleAction() {
        when (currentStep) {
            0 -> {
                // 请求通知权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // If the permission is already granted, the flow advances at once; otherwise
                    // the answer comes back in onRequestPermissionsResult under request code 1001,
                    // which advances.
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        showStep(++currentStep)
                    } else {
                        requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            1001
                        )
                    }
                } else {
                    // Android 12及以下，直接跳过
                    showStep(++currentStep)
                }
            }
            1 -> {
                // 电池优化
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                    // If the app is already exempt, the flow advances immediately; otherwise the
                    // system dialog opens under request code 1002, and onActivityResult advances
                    // whatever the user chose.
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            data = Uri.parse("package:$packageName")
                        }
                        startActivityForResult(intent, 1002)
                    } else {
                        showStep(++currentStep)
                    }
                } else {
                    showStep(++currentStep)
                }
            }
            2 -> {
                // 打开完整通知设置
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The settings screen is opened and the step advances at once, without waiting
                    // for the user to return.
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    }
                    startActivity(intent)
                    // 标记已查看，前进到下一步
                    showStep(++currentStep)
                } else {
                    showStep(++currentStep)
                }
            }
            3 -> {
                // 完成引导
                finishSetup()
            }
        }
    }

    /**
     * 处理跳过按钮
     */
    private fun handleSkip() {
        // Steps before the last one just advance: at step 2, 2 < 4 - 1, so step 3 is shown; at
        // step 3 Skip finishes setup, though the button is hidden there.
        if (currentStep < totalSteps - 1) {
            showStep(++currentStep)
        } else {
            finishSetup()
        }
    }

    fun localize(chinese: String, english: String): String {
        // API 24+ reads the first entry of the locale list; older versions read the single
        // deprecated locale.
        val language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0).language
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale.language
        }
        // Any language code starting with zh gets the Chinese text, and every other language gets
        // the English.
        return if (language.startsWith("zh")) chinese else english
    }

    /**
     * 更新进度文本
     */
    private fun updateProgress() {
        // Shown one-based: currentStep 0 with totalSteps 4 reads step 1 of 4.
        findViewById<TextView>(R.id.progressText).text = localize(
            "第 ${currentStep + 1} 步 / 共 $totalSteps 步",
            "Step ${currentStep + 1} of $totalSteps"
        )
    }

    /**
     * 完成设置流程
     */
    fun finishSetup() {
        // 确保notification channel已创建
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Deleting first means the recreated channel takes the lights, sound and vibration
            // below even if it was registered before; deletion also removes any notifications
            // posted on it.
            NotificationHelper.deleteMenuLinksChannel(notificationManager)
            val channel = NotificationHelper.createMenuLinksChannel()
            NotificationHelper.setMenuLinksPushDescription(channel)
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = Color.RED
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setShowBadge(true)
            channel.setBypassDnd(true)
            NotificationHelper.setChannelSound(
                channel,
                Uri.parse("android.resource://${packageName}/raw/notification_sound")
            )
            channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            notificationManager.createNotificationChannel(channel)
        }
        
        // 标记引导已完成
        val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // commit = true writes synchronously, so the flag is stored before the task is cleared; it
        // is the only value this activity persists.
        sharedPreferences.edit(commit = true) {
            putBoolean("has_launched", true)
        }
        
        // 跳转到主页面
        startActivity(Intent(this, MainActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK empties the task, so Back from MainActivity does not return
            // to onboarding.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            // An empty result, as when the request is interrupted, counts as denied; both outcomes
            // advance to the next step.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (granted) {
                // 权限已授予，继续下一步
                showStep(++currentStep)
            } else {
                // 权限被拒绝，仍然可以继续（但可能影响功能）
                showStep(++currentStep)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Advances whatever resultCode is, so cancelling the battery dialog also moves on.
        if (requestCode == 1002) {
            // 电池优化设置完成，继续下一步
            showStep(++currentStep)
        }
    }
}
