/*
 * Drives OnboardingActivity's four setup steps, 0 to 3. Mode 0 performs each step's action, while
 * any other mode skips it, advancing through steps 0 to 2 and finishing at step 3. Advancing
 * increments currentStep before showStep reads it, and a step outside 0 to 3 does nothing. Steps 0
 * and 1 may instead launch a system request with codes 1001 or 1002 and stay put, leaving the
 * activity to react to the answer.
 */
package com.restaurant.admin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

// 步骤页按钮监听器
class OnboardingStepClickListener(
    private val activity: OnboardingActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        with(activity) {
            when (mode) {
                0 -> when (currentStep) {
                    // Only Android 13 and later have a runtime notification permission, so when it
                    // is already granted or not needed, this step is done.
                    0 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.POST_NOTIFICATIONS
                            )
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                1001
                            )
                        } else {
                            // 权限已授予，直接跳转下一步
                            showStep(++currentStep)
                        }
                    } else {
                        // Android 13以下版本，直接跳转下一步
                        showStep(++currentStep)
                    }
                    1 -> {
                        // 检查电池优化设置
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // isIgnoringBatteryOptimizations exists from API 23 (M), hence the
                            // check. When the app is already exempt or the device is older, there
                            // is nothing to ask and the step advances.
                            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                                // The system prompt targets this app through a package: URI built
                                // from packageName.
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
                        // A false result only adds a log entry and a toast asking the user to open
                        // settings by hand. The step advances either way, so a failed launch never
                        // blocks onboarding.
                        if (!NotificationPermissionHelper.openNotificationSettings(this, "menu_links_channel", null)) {
                            Log.e("OnboardingActivity", "所有通知设置Intent均启动失败")
                            Toast.makeText(
                                this,
                                localize(
                                    "无法自动跳转通知设置，请在系统设置中手动开启通知权限。",
                                    "Unable to open notification settings. Please enable notifications manually in system settings."
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        showStep(++currentStep)
                    }

                    3 -> finishSetup()
                }

                else -> when (currentStep) {
                    0, 1, 2 -> showStep(++currentStep)
                    3 -> finishSetup()
                }
            }
        }
    }
}
