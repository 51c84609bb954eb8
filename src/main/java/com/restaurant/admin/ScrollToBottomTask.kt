/*
 * For DebugActivity, kind 0 logs that the device token could not be obtained, and any other kind
 * scrolls the log view to its bottom.
 */
package com.restaurant.admin

import android.widget.ScrollView

class ScrollToBottomTask(
    val activity: DebugActivity,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                activity.log("❌ 无法获取设备令牌")
            }

            else -> {
                activity.scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

}
