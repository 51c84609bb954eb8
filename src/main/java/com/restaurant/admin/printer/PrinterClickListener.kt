/*
 * Forwards a click on a scanned-printer row to its adapter, selecting the row whose position was
 * captured when the listener was built.
 */
package com.restaurant.admin.printer

class PrinterClickListener(
    val adapter: ScannedPrinterAdapter,
    val position: Int,
    val kind: Int
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        when (kind) {
            0 -> adapter.selectPosition(position)
            else -> adapter.selectPosition(position)
        }
    }
}
