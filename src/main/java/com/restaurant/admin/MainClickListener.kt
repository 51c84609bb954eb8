/*
 * Turns a dialog button press into an action picked by the mode passed at construction: mode 0
 * starts OnboardingActivityNew, and any other mode shows MainActivity's debug, printer and
 * simulator buttons, points the debug button at a MenuClickListener with mode 3, saves the debug
 * flag as enabled and refreshes the debug button.
 */
package com.restaurant.admin

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Toast
import debug.DebugFlags

// 对话框点击: 0 打开引导页，其他启用调试模式
class MainClickListener(
    private val activity: MainActivity,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The which argument is ignored, so every button of the dialog takes the same branch.
        when (mode) {
            0 -> {
                val intent = Intent(activity, OnboardingActivityNew::class.java)
                activity.startActivity(intent)
            }
            else -> {
                with(activity) {
                    debugButton.visibility = View.VISIBLE
                    debugButton.alpha = 0.6f
                    printerButton.visibility = View.VISIBLE
                    simulatorButton.visibility = View.VISIBLE
                    debugButton.setOnClickListener(MenuClickListener(this, 3))
                    DebugFlags.setEnabled(this, true)
                    updateDebugButton()
                    Toast.makeText(this, "调试模式已启用，点击按钮打开调试工具", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
