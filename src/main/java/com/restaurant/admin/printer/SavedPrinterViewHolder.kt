/*
 * Holds the views of one saved-printer row, each looked up once by its ViewIds id when the holder
 * is built. Binding a SavedPrinter to the row later then reads these fields instead of searching
 * the view tree again.
 */
package com.restaurant.admin.printer

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.restaurant.admin.ViewIds

/**
 * Views of one saved printer row (item_saved_printer).
 */
class SavedPrinterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val nameText: TextView = view.findViewById(ViewIds.aliasText)
    val addressText: TextView = view.findViewById(ViewIds.ipAddressText)
    val defaultBadge: View = view.findViewById(ViewIds.defaultBadge)
    val selectArea: Button = view.findViewById(ViewIds.setDefaultButton)
    val testButton: Button = view.findViewById(ViewIds.testButton)
    val deleteButton: Button = view.findViewById(ViewIds.deleteButton)
}
