/*
 * Streams an update APK download and hands each progress state to a DownloadProgressCollector
 * bound to the given UI state.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.update.AppUpdateInfo
import com.example.nodus.core.update.DownloadProgressState
import com.example.nodus.core.update.UpdateManager

suspend fun runApkDownload(
    updateManager: UpdateManager,
    updateInfo: AppUpdateInfo,
    onDismiss: () -> Unit,
    downloadState: MutableState<DownloadProgressState>
) {
    // collect suspends until the download flow completes or fails.
    updateManager.downloadApkStream(updateInfo.apkUrl)
        .collect(DownloadProgressCollector(updateManager, updateInfo, onDismiss, downloadState))
}
