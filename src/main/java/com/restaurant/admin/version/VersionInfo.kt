package com.restaurant.admin.version

/**
 * 版本信息数据类
 */
data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val updateMessage: String,
    val forceUpdate: Boolean,
    val minSupportedVersion: Int,
    val fileSize: String,
    val md5: String,
    val releaseDate: String
)
