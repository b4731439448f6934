/*
 * Runs a manual update check and reports the outcome either by publishing the update info and
 * opening the update sheet, or by showing a short toast in English or German.
 */
package com.example.nodus.ui.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.nodus.core.update.AppUpdateInfo
import com.example.nodus.core.update.UpdateManager

suspend fun checkForUpdatesAndNotify(
    updateManager: UpdateManager,
    context: Context,
    appUpdateInfo: MutableState<AppUpdateInfo?>,
    showUpdateSheet: MutableState<Boolean>,
    isEnglishLocale: MutableState<Boolean>
): Unit {
    // The manual flag is passed to the update manager, and only isUpdateAvailable on its result
    // decides which branch follows.
    val updateInfo = updateManager.checkForUpdates(isManual = true)
    if (updateInfo.isUpdateAvailable) {
        appUpdateInfo.value = updateInfo
        showUpdateSheet.value = true
    } else {
        // When no update is found, both states stay as they were, and the toast text follows the
        // locale flag read at this moment.
        Toast.makeText(
            context,
            if (isEnglishLocale.value) "Nodus is up to date!" else "Nodus ist auf dem neuesten Stand!",
            Toast.LENGTH_SHORT
        ).show()
    }
}
