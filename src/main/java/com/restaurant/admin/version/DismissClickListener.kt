/*
 * Closes the update dialog when its negative button is pressed, except when the update is forced.
 */
package com.restaurant.admin.version

import android.content.DialogInterface

/**
 * 忽略按钮点击监听器
 */
class DismissClickListener(
    private val versionInfo: VersionInfo
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (!versionInfo.forceUpdate) {
            dialog.dismiss()
        }
    }
}
