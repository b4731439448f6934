package com.example.nodus.core.update

/**
 * Data class holds metadata of remote app update availability.
 */
data class AppUpdateInfo(
    val isUpdateAvailable: Boolean,
    val remoteVersionName: String = "",
    val remoteVersionCode: Int = 0,
    val apkUrl: String = "",
    val releaseNotes: String = ""
)
