package com.restaurant.admin.utils

/**
 * The device simulator of the debug tools: while enabled, onboarding runs for the simulated vendor.
 */
object DeviceSimulator {
    @JvmField
    var enabled: Boolean = false

    @JvmField
    var vendor: DeviceVendor? = null
}
