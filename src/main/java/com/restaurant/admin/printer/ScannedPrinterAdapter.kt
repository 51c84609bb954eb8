/*
 * Lists printers found by a scan and keeps at most one of them selected, like a radio group.
 * replaceAll loads a list and selects its first entry. Clicks on a row or its radio button go
 * through PrinterClickListener to selectPosition, which records the index, redraws the old and new
 * rows, and reports the chosen PrinterEndpoint to onPrinterSelected.
 */
package com.restaurant.admin.printer

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.restaurant.admin.ColorRes
import com.restaurant.admin.LayoutRes

class ScannedPrinterAdapter(
    val onPrinterSelected: (PrinterEndpoint) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items = ArrayList<PrinterEndpoint>()
    /**
     * -1 means nothing is selected; otherwise this is an index into items.
     */
    var selectedPosition = -1

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_scanned_printer_simple, parent, false)
        return ScannedPrinterViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ScannedPrinterViewHolder
        val item = items[position]
        vh.ipAddressText.text = item.ipAddress
        vh.portText.text = "Port: ${item.port}"
        val statusText = if (item.isOnline) "● Online" else "● Offline"
        vh.statusBadge.text = statusText
        vh.statusBadge.setTextColor(
            if (item.isOnline) vh.itemView.context.getColor(ColorRes.web_success)
            else vh.itemView.context.getColor(ColorRes.web_text_tertiary)
        )

        // Selection is drawn from selectedPosition on every bind, so the notifyItemChanged calls
        // in selectPosition are enough to move the check mark.
        val isSelected = position == selectedPosition
        vh.radioButton.isChecked = isSelected
        vh.itemContainer.isSelected = isSelected

        vh.itemContainer.setOnClickListener(PrinterClickListener(this, position, 0))
        vh.radioButton.setOnClickListener(PrinterClickListener(this, position, 1))
    }

    fun replaceAll(printers: List<PrinterEndpoint>) {
        items.clear()
        items.addAll(printers)
        // This is reset before notifying so that no row binds as selected from the old list, and
        // so that selectPosition(0) below isn't skipped by its same-position check.
        selectedPosition = -1
        notifyDataSetChanged()
        if (items.isNotEmpty()) selectPosition(0)
    }

    fun selectPosition(pos: Int) {
        // Clicking the row that is already selected does nothing and fires no callback.
        if (selectedPosition == pos) return
        val prev = selectedPosition
        selectedPosition = pos
        // Refresh the previously and newly selected rows
        if (prev >= 0) notifyItemChanged(prev)
        notifyItemChanged(selectedPosition)
        onPrinterSelected(items[pos])
    }
}
