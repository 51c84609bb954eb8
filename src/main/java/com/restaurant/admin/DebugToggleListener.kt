/*
 * Saves the debug switch state through DebugFlags on every change. When the switch is turned off,
 * it asks for confirmation: confirming finishes DebugActivity, and cancelling sets
 * enableDebugSwitch back to checked.
 */
package com.restaurant.admin

import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog

import debug.DebugFlags

// 调试功能开关监听器，处理开关切换，禁用时弹出确认对话框
class DebugToggleListener(
    private val activity: DebugActivity
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        with(activity) {
            // The flag is written before the dialog appears, so it is already off while the user
            // decides.
            DebugFlags.setEnabled(this, isChecked)
            if (!isChecked) {
                AlertDialog.Builder(activity)
                    .setTitle("禁用调试功能")
                    .setMessage("确定要禁用推送调试功能吗？\n\n禁用后将无法使用此调试页面。")
                    .setPositiveButton("确定", DebugDialogClickListener(activity, 0)) // 处理禁用操作的确定选择
                    .setNegativeButton("取消", DebugDialogClickListener(activity, 1)) // 处理禁用操作的取消选择
                    .show()
            }
        }
    }
}
