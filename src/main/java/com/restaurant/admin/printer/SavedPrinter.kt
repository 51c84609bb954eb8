package com.restaurant.admin.printer

import java.util.UUID

/**
 * A printer the user saved. isDefault is rewritten when another printer becomes the default.
 */
data class SavedPrinter(
    val id: String,
    val ipAddress: String,
    val port: Int,
    val alias: String,
    var isDefault: Boolean
) {
    val host: String get() = ipAddress
    val address: String get() = "$ipAddress:$port"
    val name: String get() = alias.ifEmpty { address }

    companion object {
        fun fromEndpoint(endpoint: PrinterEndpoint, isDefault: Boolean) =
            SavedPrinter(UUID.randomUUID().toString(), endpoint.host, endpoint.port, "", isDefault)
    }
}
