/*
 * Keeps one shared in-memory log of timestamped, categorised lines. Callers reach the single
 * instance through getInstance or get and log through the category methods or appendLog. Each line
 * joins a buffer trimmed to the newest lines and then goes to listener, if one is set.
 */
package com.restaurant.admin.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DebugLogger {
    companion object {
        @Volatile
        private var instance: DebugLogger? = null

        /**
         * The second check inside the lock stops two threads from each creating an instance.
         */
        fun getInstance(): DebugLogger =
            instance ?: synchronized(this) {
                instance ?: DebugLogger().also { instance = it }
            }

        fun get(): DebugLogger = getInstance()

        fun appendLog(logger: DebugLogger, category: String, message: String) = logger.log(category, message)
    }

    fun debugDevice(message: String) {log("DeviceDebug", message)}

    fun debugPermission(message: String) {log("PermissionDebug", message)}

    fun debugServer(message: String) {log("ServerDebug", message)}

    fun debugPush(message: String) {log("PushDebug", message)}

    fun debugFcm(message: String) {log("FCMDebug", message)}

    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    private fun log(category: String, message: String) {
        // SimpleDateFormat is not thread-safe, and any thread may log.
        val timestamp = synchronized(timeFormat) { timeFormat.format(Date()) }
        val logMessage = "[$timestamp] [INFO] [$category] $message"
        synchronized(logBuffer) {
            logBuffer.append(logMessage).append("\n")
            // The trailing newline leaves an empty last element, so 1,000 logged lines split into
            // 1,001 elements. The oldest is dropped, and the rejoined text still ends with a
            // newline.
            var lines = logBuffer.toString().split("\n")
            if (lines.size > maxLines) {
                lines = lines.drop(lines.size - maxLines)
                logBuffer.clear()
                logBuffer.append(lines.joinToString("\n"))
            }
        }
        // The listener is called outside the lock, on whichever thread logged.
        listener?.invoke(logMessage)
    }

    private val logBuffer = StringBuilder()
    private val maxLines = 1000

    var listener: ((String) -> Unit)? = null
}
