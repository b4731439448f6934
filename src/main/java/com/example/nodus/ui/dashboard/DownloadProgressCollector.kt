/*
 * Mirrors each download progress state into Compose state. When a state carries the downloaded
 * file, it finishes the update by dismissing that version, closing the UI and launching
 * installation of the APK.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.update.AppUpdateInfo
import com.example.nodus.core.update.DownloadProgressState
import com.example.nodus.core.update.UpdateManager

import kotlinx.coroutines.flow.FlowCollector

class DownloadProgressCollector(
    private val updateManager: UpdateManager,
    private val updateInfo: AppUpdateInfo,
    private val onDismiss: () -> Unit,
    private val downloadState: MutableState<DownloadProgressState>
) : FlowCollector<DownloadProgressState> {
    override suspend fun emit(progress: DownloadProgressState) {
        // This assignment comes first, so the UI shows the final state even when the completion
        // branch below runs.
        downloadState.value = progress
        // Once the file is on disk, hide the sheet and hand the APK to the installer
        progress.downloadedFile?.let { apk ->
            updateManager.dismissVersion(updateInfo.remoteVersionCode)
            onDismiss()
            updateManager.installApk(apk)
        }
    }
}
