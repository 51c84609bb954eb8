package com.restaurant.admin

import android.content.DialogInterface

// 调试页面对话框监听器，处理禁用确认和测试账号切换菜单
class DebugDialogClickListener(
    private val activity: DebugActivity,
    private val mode: Int
) : DialogInterface.OnClickListener {
    /**
     * Modes 0 and 1 answer the disable confirmation. Other modes treat which as the menu index,
     * and any index beyond 4 does nothing. The passwords are a build setting, not in the code.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val passwords = BuildConfig.DEBUG_ACCOUNT_PASSWORDS.split(",")
        with(activity) {
            when (mode) {
                0 -> finish()
                // Setting isChecked fires the toggle listener again with true, which saves the
                // flag as enabled.
                1 -> enableDebugSwitch.isChecked = true
                else -> when (which) {
                    0 -> testLogin("admin", passwords[0], "管理员")
                    1 -> testLogin("test1", passwords[1], "测试用户1")
                    2 -> testLogin("test2", passwords[2], "测试用户2")
                    3 -> testLogin("manager", passwords[3], "经理")
                    4 -> testLogin("staff", passwords[4], "员工")
                }
            }
        }
    }
}
