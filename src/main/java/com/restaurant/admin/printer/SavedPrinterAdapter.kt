/*
 * Shows saved printers as a RecyclerView list and hands each row's set-default, test and delete
 * actions back to the caller through the constructor callbacks. replaceAll swaps in a whole new
 * list and redraws every row.
 */
package com.restaurant.admin.printer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.restaurant.admin.LayoutRes

class SavedPrinterAdapter(
    val onSetDefault: (SavedPrinter) -> Unit,
    val onTest: (SavedPrinter) -> Unit,
    val onDelete: (SavedPrinter) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items = ArrayList<SavedPrinter>()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_saved_printer, parent, false)
        return SavedPrinterViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as SavedPrinterViewHolder
        val item = items[position]
        vh.nameText.text = item.name
        vh.addressText.text = "${item.ipAddress}:${item.port}"
        vh.defaultBadge.visibility = if (item.isDefault) View.VISIBLE else View.GONE
        // The default printer's select area is disabled and dimmed to half opacity so it can't be
        // chosen again. Other rows are set back explicitly because recycled views keep earlier
        // values.
        vh.selectArea.isEnabled = !item.isDefault
        vh.selectArea.alpha = if (item.isDefault) 0.5f else 1.0f

        // Listeners are set on every bind, so each one captures the item bound now and a recycled
        // view drops its previous item's handlers.
        vh.selectArea.setOnClickListener { onSetDefault(item) }
        vh.testButton.setOnClickListener { onTest(item) }
        vh.deleteButton.setOnClickListener { onDelete(item) }
    }

    fun replaceAll(printers: List<SavedPrinter>) {
        items.clear()
        items.addAll(printers)
        notifyDataSetChanged()
    }
}
