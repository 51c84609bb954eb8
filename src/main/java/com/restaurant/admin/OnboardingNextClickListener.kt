/*
 * Handles the onboarding buttons. Mode 0 runs the current step's action. Other modes act only on
 * step 5, and there they advance to step 6 only on Xiaomi devices; anywhere else the tap does
 * nothing.
 */
package com.restaurant.admin

import android.view.View

import com.restaurant.admin.utils.DeviceVendor

// 引导页按钮监听器
class OnboardingNextClickListener(
    private val activity: OnboardingActivityNew,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        with(activity) {
            when (mode) {
                0 -> runCurrentStep()
                else -> if (currentStep == 5) {
                    // 仅小米机型在第5步可直接进入下一步
                    if (deviceVendor == DeviceVendor.XIAOMI) {
                        showStep(++currentStep)
                    }
                }
            }
        }
    }
}
