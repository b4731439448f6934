/*
 * Shows a sheet that offers one remote version with its release notes and a download button.
 * Download progress lives in local state that the download coroutine updates; the sheet derives
 * its progress bar, percent text and error line from that state. Every way of closing goes through
 * close, which dismisses that version code with the UpdateManager before calling the caller's
 * onDismiss.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.nodus.core.update.AppUpdateInfo
import com.example.nodus.core.update.DownloadProgressState
import com.example.nodus.core.update.UpdateManager
import kotlinx.coroutines.launch

/**
 * Offers [updateInfo]'s version for download. Closing the sheet dismisses that version, so the
 * automatic check does not offer it again.
 */
@Composable
fun UpdateAvailableBottomSheet(
    updateInfo: AppUpdateInfo,
    updateManager: UpdateManager,
    onDismiss: () -> Unit,
    isEnglishLocale: Boolean = false
) {
    val scope = rememberCoroutineScope()
    // Local to this sheet instance, so each time the sheet opens it starts at a fresh
    // DownloadProgressState.
    val downloadState = remember { mutableStateOf(DownloadProgressState()) }
    // Shared by the swipe/scrim dismiss and the close icon, so both dismiss the version before
    // closing.
    val close = {
        updateManager.dismissVersion(updateInfo.remoteVersionCode)
        onDismiss()
    }
    ModalBottomSheet(
        onDismissRequest = close,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color(0xFF161E24),
        scrimColor = Color.Black.copy(alpha = 0.6f)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    (if (isEnglishLocale) "Update available: " else "Update verfügbar: ") + updateInfo.remoteVersionName,
                    style = MaterialTheme.typography.titleLarge.copy(color = Color.White, fontWeight = FontWeight.Bold)
                )
                IconButton(onClick = close, content = UpdateAvailableBottomSheetParts.closeIcon)
            }
            Text(updateInfo.releaseNotes, style = MaterialTheme.typography.bodyMedium.copy(color = Color.LightGray))
            val state = downloadState.value
            // The bar stays visible after the download finishes, for as long as downloadedFile is
            // set.
            if (state.isDownloading || state.downloadedFile != null) {
                // The 0–100 percent becomes the indicator's 0–1 fraction, for example 45 becomes
                // 0.45.
                LinearProgressIndicator(
                    progress = { state.progressPercent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF34D399)
                )
                Text("${state.progressPercent} %", color = Color.LightGray)
            }
            state.errorMessage?.let {
                Text((if (isEnglishLocale) "Download failed: " else "Download fehlgeschlagen: ") + it, color = Color(0xFFFF5252))
            }
            // Gets onDismiss rather than close, so this path does not call dismissVersion here.
            // Disabling the button while downloading keeps a second download from being launched
            // alongside the first.
            Button(
                onClick = { scope.launch { runApkDownload(updateManager, updateInfo, onDismiss, downloadState) } },
                enabled = !state.isDownloading,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF34D399), contentColor = Color.Black),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (isEnglishLocale) "Download & install" else "Herunterladen & installieren")
            }
        }
    }
}
