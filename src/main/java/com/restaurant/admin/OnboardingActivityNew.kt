package com.restaurant.admin

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.restaurant.admin.utils.DeviceSimulator
import com.restaurant.admin.utils.DeviceVendor

/**
 * The onboarding the app starts: OnboardingActivity's steps, run for the device's vendor. Xiaomi
 * (MIUI) also needs autostart, background pop-ups and the app locked in recent tasks, so it gets
 * steps 3 to 5 before the last step; every other vendor gets the four common steps. With the
 * debug device simulator on, it runs for the simulated vendor.
 */
class OnboardingActivityNew : OnboardingActivity() {

    val deviceVendor: DeviceVendor by lazy {
        DeviceSimulator.vendor?.takeIf { DeviceSimulator.enabled } ?: when (Build.MANUFACTURER.trim().lowercase()) {
            "xiaomi", "redmi", "poco" -> DeviceVendor.XIAOMI
            "samsung" -> DeviceVendor.SAMSUNG
            "tecno", "infinix", "itel" -> DeviceVendor.TECNO
            "oppo", "realme", "oneplus" -> DeviceVendor.OPPO
            "vivo", "iqoo" -> DeviceVendor.VIVO
            "huawei", "honor" -> DeviceVendor.HUAWEI
            else -> DeviceVendor.GENERIC
        }
    }

    private val isXiaomi get() = deviceVendor == DeviceVendor.XIAOMI

    override val totalSteps: Int get() = if (isXiaomi) 7 else 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Button>(R.id.actionButton).setOnClickListener(OnboardingNextClickListener(this, 0))
    }

    override fun showStep(step: Int) {
        // The base class shows the progress and the common steps; on Xiaomi its last step is 6.
        super.showStep(if (isXiaomi && step == 6) 3 else step)
        val actionButton = findViewById<Button>(R.id.actionButton)
        // Step 5 has no settings page to open: its button only confirms (Xiaomi only).
        actionButton.setOnClickListener(OnboardingNextClickListener(this, if (step == 5) 1 else 0))
        if (!isXiaomi || step !in 3..5) return
        val (title, description) = when (step) {
            3 -> localize("🚀 允许自启动", "🚀 Allow Autostart") to localize(
                "小米手机会阻止应用在后台重新启动。\n\n请在应用信息中打开「自启动」，以免错过订单通知。",
                "MIUI stops apps from restarting in the background.\n\nPlease turn on \"Autostart\" in the app info so you don't miss orders."
            )
            4 -> localize("📲 允许后台弹出界面", "📲 Allow Background Pop-ups") to localize(
                "请在应用信息的「其他权限」中允许「后台弹出界面」和「锁屏显示」，新订单提醒才能及时弹出。",
                "In the app info under \"Other permissions\", allow \"Display pop-up windows while running in the background\" and \"Show on lock screen\"."
            )
            else -> localize("🔒 锁定最近任务", "🔒 Lock in Recent Apps") to localize(
                "打开最近任务，下拉本应用的卡片（或长按）并点击锁定图标，防止系统清理本应用。\n\n完成后点击下方按钮。",
                "Open recent apps, pull down (or long-press) this app's card and tap the lock icon so MIUI does not clear it.\n\nTap the button below when done."
            )
        }
        findViewById<TextView>(R.id.titleText).text = title
        findViewById<TextView>(R.id.descriptionText).text = description
        actionButton.text = if (step == 5) localize("我已锁定", "Done") else localize("去设置", "Open Settings")
        findViewById<Button>(R.id.skipButton).apply {
            text = localize("稍后设置", "Skip")
            visibility = View.VISIBLE
        }
    }

    fun runCurrentStep() {
        when {
            !isXiaomi || currentStep < 3 -> OnboardingStepClickListener(this, 0).onClick(findViewById(R.id.actionButton))
            currentStep == 6 -> finishSetup()
            else -> openAppDetails()
        }
    }

    /** Opens the app info page, where MIUI keeps autostart and pop-up permissions, then asks. */
    private fun openAppDetails() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            android.util.Log.e("OnboardingActivityNew", "无法打开应用信息", e)
        }
        AlertDialog.Builder(this)
            .setTitle(localize("设置完成了吗？", "Done with this setting?"))
            .setPositiveButton(localize("已完成", "Done"), OnboardingDialogClickListener(this, 0))
            .setNeutralButton(localize("重新打开", "Open Again"), OnboardingDialogClickListener(this, 1))
            .setNegativeButton(localize("跳过", "Skip"), OnboardingDialogClickListener(this, 2))
            .setCancelable(false)
            .show()
    }
}
