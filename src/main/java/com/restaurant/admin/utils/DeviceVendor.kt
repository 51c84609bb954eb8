/*
 * Names the device makers the app tells apart, each with a display name and a flag for a
 * customised Android build.
 */
package com.restaurant.admin.utils

/**
 * 设备厂商枚举
 */
enum class DeviceVendor(val displayName: String, val isCustomRom: Boolean) {
    SAMSUNG("三星", false),      // 三星使用标准Android
    TECNO("传音", false),        // 传音使用标准Android
    XIAOMI("小米", true),
    OPPO("OPPO", true),
    VIVO("vivo", true),
    HUAWEI("华为", true),
    GENERIC("通用", false);      // 通用设备信息

    fun usesCustomRom(): Boolean = isCustomRom
}
