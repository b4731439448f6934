/*
 * Asks the update manager for update info, and only when an update is available stores it and
 * opens the update sheet.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.update.AppUpdateInfo
import com.example.nodus.core.update.UpdateManager

class UpdateCheckRunner(
    private val updateManager: UpdateManager,
    private val appUpdateInfo: MutableState<AppUpdateInfo?>,
    private val showUpdateSheet: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val info = updateManager.checkForUpdates(false)
        // With no update, neither state changes, so earlier info stays.
        if (info.isUpdateAvailable) {
            appUpdateInfo.value = info
            showUpdateSheet.value = true
        }
    }
}
