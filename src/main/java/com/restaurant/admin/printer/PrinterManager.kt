package com.restaurant.admin.printer

import java.io.OutputStream
import java.net.Socket

/**
 * One TCP connection to a LAN printer (port 9100); connect and print are in PrinterManagerConnect.kt
 * and PrinterManagerPrint.kt.
 */
class PrinterManager {
    var socket: Socket? = null
    var outputStream: OutputStream? = null
    var currentDevice: PrinterEndpoint? = null

    fun disconnect() {
        try {
            outputStream?.close()
            socket?.close()
        } catch (e: Exception) {
            // already closed
        }
        outputStream = null
        socket = null
        currentDevice = null
    }
}
