/*
 * Handles long presses on MainActivity views: kind 0 toggles the stored debug flag and refreshes
 * the activity's debug button, while any other kind opens OnboardingActivityNew only when debug
 * mode is already on.
 */
package com.restaurant.admin

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.restaurant.admin.utils.DebugLogger
import debug.DebugFlags

class MainLongClickListener(
    val activity: MainActivity,
    val kind: Int
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        when (kind) {
            0 -> {
                // Reads the saved flag and stores its inverse, so each long press flips it.
                val newState = !DebugFlags.isEnabled(activity)
                DebugFlags.setEnabled(activity, newState)
                Toast.makeText(activity, if (newState) "调试模式已启用" else "调试模式已禁用", Toast.LENGTH_SHORT).show()
                // Runs after the flag is saved, so the button reflects the new state.
                activity.updateDebugButton()
                DebugLogger.get().debugDevice("调试模式切换: ${if (newState) "启用" else "禁用"}")
                return true
            }

            else -> {
                if (!DebugFlags.isEnabled(activity)) {
                    Toast.makeText(activity, "请先启用调试模式", Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(activity, OnboardingActivityNew::class.java)
                    intent.putExtra("from_device_simulator", true)
                    activity.startActivity(intent)
                }
                // Returning true in both branches consumes the long press, so Android fires no
                // ordinary click afterwards.
                return true
            }
        }
    }

}
