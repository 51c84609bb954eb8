package com.restaurant.admin.printer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Printer settings in SharedPreferences: the saved printers (a JSON array), the default
 * printer's id and the auto-print switch.
 */
class PrinterConfigStore(context: Context) {

    private val prefs = context.getSharedPreferences("printer_config", Context.MODE_PRIVATE)

    fun getSavedPrinters(): List<SavedPrinter> {
        val array = JSONArray(prefs.getString("saved_printers", "[]"))
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            SavedPrinter(o.getString("id"), o.getString("ipAddress"), o.getInt("port"), o.optString("alias"), o.optBoolean("isDefault"))
        }
    }

    fun savePrinters(printers: List<SavedPrinter>) {
        val array = JSONArray()
        printers.forEach {
            array.put(JSONObject().put("id", it.id).put("ipAddress", it.ipAddress).put("port", it.port)
                .put("alias", it.alias).put("isDefault", it.isDefault))
        }
        prefs.edit().putString("saved_printers", array.toString()).apply()
    }

    fun getDefaultPrinterId(): String? = prefs.getString("default_printer_id", null)

    fun setDefaultPrinterId(id: String?) {
        prefs.edit().putString("default_printer_id", id).apply()
    }

    fun isAutoPrintEnabled(): Boolean = prefs.getBoolean("auto_print_enabled", false)

    fun setAutoPrintEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("auto_print_enabled", enabled).apply()
    }

    /** The printer named by the default id, else the one flagged default. */
    fun getDefaultPrinter(): PrinterEndpoint? {
        val printers = getSavedPrinters()
        val printer = getDefaultPrinterId()?.let { printers.find(SavedPrinterIdMatcher(it)) }
            ?: printers.find { it.isDefault }
        return printer?.let { PrinterEndpoint(it.host, it.port) }
    }

    fun loadPrinterEndpoint(): PrinterEndpoint? = getDefaultPrinter()
}
