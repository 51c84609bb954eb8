/*
 * Holds one scanned-printer row's views. They are looked up once, when the holder is created, so
 * ScannedPrinterAdapter's binds reuse them instead of searching the layout each time.
 */
package com.restaurant.admin.printer

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.restaurant.admin.ViewIds

class ScannedPrinterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val itemContainer: View = view.findViewById(ViewIds.printerItem)
    val radioButton: RadioButton = view.findViewById(ViewIds.radioButton)
    val ipAddressText: TextView = view.findViewById(ViewIds.ipAddressText)
    val portText: TextView = view.findViewById(ViewIds.portText)
    val statusBadge: TextView = view.findViewById(ViewIds.statusBadge)
}
