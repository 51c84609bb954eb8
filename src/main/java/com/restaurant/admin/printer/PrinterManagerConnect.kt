/*
 * Opens a TCP socket to a printer endpoint on the IO dispatcher, replacing any current connection.
 * It returns true only once the socket, stream and device are all stored.
 */
package com.restaurant.admin.printer

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 连接管理
internal suspend fun PrinterManager.connect(device: PrinterEndpoint): Boolean =
    withContext(Dispatchers.IO) {
        try {
            // Closing first means a failed attempt leaves no connection, not the old one.
            disconnect()

            val newSocket = Socket()
            newSocket.connect(InetSocketAddress(device.host, device.port), 5000)
            newSocket.soTimeout = 3000
            val newOutput = newSocket.getOutputStream()

            socket = newSocket
            outputStream = newOutput
            currentDevice = device

            true
        } catch (e: Exception) {
            Log.e("PrinterManager", "连接失败: ${device.displayName()}", e)
            disconnect()
            false
        }
    }
