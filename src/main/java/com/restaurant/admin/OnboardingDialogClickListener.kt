/*
 * Handles the onboarding dialog buttons for OnboardingActivityNew. Mode 1 redraws the current step
 * and runs its action again, and every other mode moves on one step, storing the new index first
 * (step 2 becomes and shows 3).
 */
package com.restaurant.admin

import android.content.DialogInterface

// 引导页对话框按钮监听器
class OnboardingDialogClickListener(
    private val activity: OnboardingActivityNew,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        with(activity) {
            when (mode) {
                0 -> {
                    showStep(++currentStep)
                }

                1 -> {
                    showStep(currentStep)
                    runCurrentStep()
                }

                else -> {
                    showStep(++currentStep)
                }
            }
        }
    }
}
