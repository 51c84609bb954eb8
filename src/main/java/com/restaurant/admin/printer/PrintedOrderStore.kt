package com.restaurant.admin.printer

import android.content.Context

/**
 * The ids of the orders already printed, kept in SharedPreferences so a repeated push or page
 * call does not print an order twice.
 */
object PrintedOrderStore {
    private const val PREFS = "printed_orders"
    private const val KEY = "printed_order_ids"

    @JvmStatic
    fun isOrderPrinted(context: Context, orderId: Long): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())!!.contains(orderId.toString())

    @JvmStatic
    fun markOrderPrinted(context: Context, orderId: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ids = prefs.getStringSet(KEY, emptySet())!!.toMutableSet()
        ids.add(orderId.toString())
        prefs.edit().putStringSet(KEY, ids).apply()
    }
}
