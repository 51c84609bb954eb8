/*
 * Handles clicks on MainActivity controls, with kind choosing the action. Kind 0, and any kind
 * above 2, opens DebugActivity when debug flags are enabled and otherwise shows a toast saying
 * debugging is disabled. These two paths differ only in the log line, which records whether the
 * debug button or the secret gesture was used. Kind 1 loads the device simulator page in the
 * WebView through DebugUiRunnable. Kind 2 opens printer settings.
 */
package com.restaurant.admin

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.restaurant.admin.printer.PrinterSettingsActivity
import com.restaurant.admin.utils.DebugLogger
import debug.DebugFlags

class MenuClickListener(
    val activity: MainActivity,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                if (DebugFlags.isEnabled(activity)) {
                    activity.startActivity(Intent(activity, DebugActivity::class.java))
                } else {
                    Toast.makeText(activity, "调试功能已禁用", Toast.LENGTH_SHORT).show()
                }
                if (DebugFlags.isEnabled(activity)) {
                    DebugLogger.get().debugDevice("通过调试按钮启动调试页面")
                }
            }

            1 -> {
                // Returns early so the simulator is never loaded while debug mode is off.
                if (!DebugFlags.isEnabled(activity)) {
                    Toast.makeText(activity, "请先启用调试模式", Toast.LENGTH_SHORT).show()
                    return
                }
                // Posted to the WebView, so the load runs from its message queue after the click
                // returns.
                activity.webView.post(DebugUiRunnable(activity, "https://admin.dining.example/device-simulator", 4))
            }

            2 -> {
                activity.startActivity(Intent(activity, PrinterSettingsActivity::class.java))
                // Printer settings open whatever the debug flags say; only the log line depends on
                // them.
                if (DebugFlags.isEnabled(activity)) {
                    DebugLogger.get().debugDevice("打开打印机设置页面")
                }
            }

            else -> {
                if (DebugFlags.isEnabled(activity)) {
                    activity.startActivity(Intent(activity, DebugActivity::class.java))
                } else {
                    Toast.makeText(activity, "调试功能已禁用", Toast.LENGTH_SHORT).show()
                }
                if (DebugFlags.isEnabled(activity)) {
                    DebugLogger.get().debugDevice("通过秘密手势启动调试页面")
                }
            }
        }
    }

}
