package com.restaurant.admin.printer

import android.view.LayoutInflater

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.h1_2
import androidx.recyclerview.widget.i0_2

import com.restaurant.admin.ColorRes
import com.restaurant.admin.LayoutRes

class ScannedPrinterAdapter(
    val onPrinterSelected: (PrinterEndpoint) -> Unit
) : i0_2<h1_2>() {

    val items = ArrayList<PrinterEndpoint>()
    /**
     * -1 means no row is selected.
     */
    var selectedPosition = -1

    override fun a(): Int = items.size

    override fun d(parent: RecyclerView): h1_2 {
        val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_scanned_printer_simple, parent, false)
        return ScannedPrinterViewHolder(v)
    }

    override fun c(holder: h1_2, position: Int) {
        val vh = holder as ScannedPrinterViewHolder
        val item = items[position]
        vh.ipAddressText.text = item.ipAddress
        vh.portText.text = "Port: ${item.port}"
        val statusText = if (item.isOnline) "● Online" else "● Offline"
        vh.statusBadge.text = statusText
        vh.statusBadge.setTextColor(
            if (item.isOnline) vh.a.context.getColor(ColorRes.web_success)
            else vh.a.context.getColor(ColorRes.web_text_tertiary)
        )

        // Selection is kept by position, so it has to be reset when items are replaced or
        // reordered.
        val isSelected = position == selectedPosition
        vh.radioButton.isChecked = isSelected
        vh.itemContainer.isSelected = isSelected

        // Both listeners capture the bind-time position, so the row and its radio button select
        // the same row.
        val lis = PrinterClickListener(this, position, 0)
        vh.itemContainer.setOnClickListener(lis)
        vh.radioButton.setOnClickListener(PrinterClickListener(this, position, 1))
    }

    /**
     * Clicking the current row returns early, so onPrinterSelected fires once per change.
     * selectedPosition is set before the rows refresh so that rebinding sees the new value.
     */
    fun selectPosition(pos: Int) {
        if (selectedPosition == pos) return
        val prev = selectedPosition
        selectedPosition = pos
        // Refresh the previously and newly selected rows
        if (prev >= 0) a.c(prev)
        a.c(selectedPosition)
        onPrinterSelected(items[pos])
    }
}
