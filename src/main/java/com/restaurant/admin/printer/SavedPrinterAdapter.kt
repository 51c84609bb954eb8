package com.restaurant.admin.printer

import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.h1_2
import androidx.recyclerview.widget.i0_2

import com.restaurant.admin.LayoutRes

/**
 * Rows of saved printers. Each button hands the bound printer to its callback; the adapter never
 * changes items itself.
 */
class SavedPrinterAdapter(
    val onSetDefault: (SavedPrinter) -> Unit,
    val onTest: (SavedPrinter) -> Unit,
    val onDelete: (SavedPrinter) -> Unit
) : i0_2<h1_2>() {

    val items = ArrayList<SavedPrinter>()

    override fun a(): Int = items.size

    override fun d(parent: RecyclerView): h1_2 {
        val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_saved_printer, parent, false)
        return SavedPrinterViewHolder(v)
    }

    override fun c(holder: h1_2, position: Int) {
        val vh = holder as SavedPrinterViewHolder
        val item = items[position]
        vh.nameText.text = item.name
        vh.addressText.text = "${item.ipAddress}:${item.port}"
        vh.defaultBadge.visibility = if (item.isDefault) View.VISIBLE else View.GONE
        // The default printer's select area is disabled and dimmed, so onSetDefault only fires for
        // non-default printers.
        vh.selectArea.isEnabled = !item.isDefault
        vh.selectArea.alpha = if (item.isDefault) 0.5f else 1.0f

        // Listeners capture the item rather than the position.
        vh.selectArea.setOnClickListener { onSetDefault(item) }
        vh.testButton.setOnClickListener { onTest(item) }
        vh.deleteButton.setOnClickListener { onDelete(item) }
    }
}
