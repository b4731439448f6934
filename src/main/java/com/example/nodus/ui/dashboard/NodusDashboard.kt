/*
 * Builds the app's main screen and starts the USB adapter work behind it. A trial check runs
 * first; if the trial has expired it shows only a fixed screen with the device ID, and none of the
 * later state or effects are created. Otherwise a remembered DashboardModel holds the screen's
 * shared state: locale, tab, demo mode, scan job, voice controller and update info. Effects then
 * start the USB service and an update check, and they run the frame read loop while the connection
 * is Connected. The header, tab content and dock read and write that model. Bottom sheets are
 * drawn after the main Box, gated by local flags or model flags.
 */
package com.example.nodus.ui.dashboard

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.nodus.TapPointerHandler
import com.example.nodus.VlanManagementScreen
import com.example.nodus.core.licensing.DeviceLicensingManager
import com.example.nodus.usb.ConnectionState
import com.example.nodus.usb.UsbService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared palette for the dashboard package; Accent marks selection and success, CardColor matches
 * the sheets' container colour.
 */
internal val Accent = Color(0xFF34D399)
internal val CardColor = Color(0xFF161E24)
internal val BorderColor = Color(0xFF242E36)

/**
 * The main screen: header, the three tabs and the bottom dock. It checks the trial first; once
 * the trial has expired only the expiry screen is shown.
 */
@Composable
fun NodusDashboard(usbService: UsbService) {
    val context = LocalContext.current
    // Read once when the dashboard first composes, because remember has no key; expiry and the
    // remaining time are not re-evaluated while the screen stays composed.
    val license = remember { DeviceLicensingManager(context).getLicenseStatus() }
    if (license.isTrialExpired) {
        TrialExpiredScreen(license.deviceId)
        // Returning early skips usbService.start and every effect below, so an expired install
        // never reads frames.
        return
    }
    val scope = rememberCoroutineScope()
    // Created once per composition and bound to this scope; every tab, sheet and the dock share
    // this instance.
    val model = remember { DashboardModel(context, usbService, scope) }
    val en = model.isEnglishLocale.value
    val connection by usbService.connectionState.collectAsState()
    val showAiHub = remember { mutableStateOf(false) }
    val showChangelog = remember { mutableStateOf(false) }
    val showLicenses = remember { mutableStateOf(false) }
    // If the permission is granted, startVoice is called again, this time with the permission in
    // place.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.startVoice()
    }
    // Starts voice input right away; only when the returned controller's state reports no
    // permission does it ask for RECORD_AUDIO, and the launcher callback retries on grant.
    val startVoice = {
        if (!model.startVoice().state.value.hasPermission) micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Runs once: the service starts before the first update check, and both happen only on the
    // non-expired path.
    LaunchedEffect(Unit) {
        usbService.start()
        UpdateCheckRunner(model.updateManager, model.appUpdateInfo, model.showUpdateSheet)()
    }
    // Frames flow while the adapter is connected; readLoop returns once the state leaves Connected.
    // The key's own value decides, so that a stale effect never starts a second loop.
    val isConnected = connection is ConnectionState.Connected
    // A change of key cancels the running coroutine and starts a new one; with false the new
    // effect does nothing, so no loop runs while disconnected.
    LaunchedEffect(isConnected) {
        if (isConnected) usbService.readLoop { model.packetHandler.handlePacket(it) }
    }
    LaunchedEffect(model.dhcpResult.value) {
        model.dhcpResult.value?.assignedIp?.let { model.scanResult.value = model.scanResult.value.copy(ip = it) }
    }
    // The controller is read at disposal time, so the latest one is destroyed, or nothing if voice
    // was never started.
    DisposableEffect(Unit) {
        onDispose { model.voiceController.value?.destroy() }
    }

    Box(Modifier.fillMaxSize()) {
        AmbientBackground {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 gives the title column all the width left over after the DE/EN
                    // toggle.
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "NODUS",
                                style = MaterialTheme.typography.headlineLarge.copy(color = Color.White),
                                modifier = Modifier.pointerInput(Unit, TapPointerHandler(scope, model.taps, model.isDemoMode))
                            )
                            if (model.isDemoMode.value) {
                                Spacer(Modifier.width(8.dp))
                                Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFFFD600)) {
                                    Text("DEMO", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.Black, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        // Only the Error state is red; its message is shown as given, without a
                        // locale prefix.
                        Text(connectionText(connection, en), color = if (connection is ConnectionState.Error) Color(0xFFFF5252) else Color.LightGray)
                        // Shown only during an active trial, with days and hours from the status
                        // read at first composition.
                        if (license.isTrialActive) {
                            Text(
                                if (en) "Trial: ${license.daysRemaining} d ${license.hoursRemaining} h left"
                                else "Testversion: noch ${license.daysRemaining} T ${license.hoursRemaining} Std",
                                color = Color(0xFFFFD600)
                            )
                        }
                    }
                    Row {
                        // Produces DE first, then EN; the entry whose flag equals the current
                        // locale is drawn in Accent.
                        listOf(false, true).forEach { english ->
                            Text(
                                if (english) "EN" else "DE",
                                modifier = Modifier.clickable { model.isEnglishLocale.value = english }.padding(6.dp),
                                color = if (en == english) Accent else Color.Gray,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Row(Modifier.padding(horizontal = 8.dp)) {
                    HeaderButton(Icons.Rounded.AutoAwesome, if (en) "AI hub" else "KI-Hub") { showAiHub.value = true }
                    HeaderButton(Icons.Rounded.Mic, if (en) "Voice command" else "Sprachbefehl", startVoice)
                    HeaderButton(Icons.Rounded.SystemUpdate, if (en) "Check for updates" else "Nach Updates suchen") {
                        // The toast at its end needs the main thread.
                        scope.launch(Dispatchers.Main) {
                            checkForUpdatesAndNotify(model.updateManager, context, model.appUpdateInfo, model.showUpdateSheet, model.isEnglishLocale)
                        }
                    }
                    HeaderButton(Icons.Rounded.NewReleases, "Changelog") { showChangelog.value = true }
                    HeaderButton(Icons.Rounded.Gavel, if (en) "Licences" else "Lizenzen") { showLicenses.value = true }
                }
                // Voice feedback appears only once a controller exists; blank texts and a null
                // error are skipped line by line.
                model.voiceController.value?.let { controller ->
                    val voice by controller.state.collectAsState()
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        if (voice.lastSpokenText.isNotBlank()) Text("„${voice.lastSpokenText}“", color = Color.White)
                        if (voice.executedAction.isNotBlank()) Text(voice.executedAction, color = Accent)
                        voice.errorMessage?.let { Text(it, color = Color(0xFFFF5252)) }
                    }
                }
                // Weight 1 lets the content fill the height between the header rows and the dock;
                // the VLAN screen, while its flag is set, takes precedence over any tab.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (model.showVlanManagement.value) {
                        VlanManagementScreen(model.vlanManager) { model.showVlanManagement.value = false }
                    } else when (model.selectedTab.value) {
                        DashboardTab.DASHBOARD -> DashboardTabContent(model)
                        DashboardTab.TOPOLOGY -> TopologyTabContent(model)
                        DashboardTab.TOOLS -> ToolsTabContent(model)
                    }
                }
                // The dock treats a scan as running exactly while scanJob is non-null.
                FloatingBottomDock(
                    selectedTab = model.selectedTab.value,
                    onTabSelected = { model.selectedTab.value = it },
                    isScanRunning = model.scanJob.value != null,
                    isEnglishLocale = en,
                    onToggleScan = model::toggleScan
                )
            }
        }
    }

    // Sheets come after the Box so they overlay the whole screen; each clears its own flag on
    // dismiss.
    if (showAiHub.value) AiHubSheet(model, { showAiHub.value = false }, startVoice)
    val update = model.appUpdateInfo.value
    // Needs both the flag and non-null update info, so a flag set without info shows nothing.
    if (model.showUpdateSheet.value && update != null) {
        UpdateAvailableBottomSheet(update, model.updateManager, { model.showUpdateSheet.value = false }, en)
    }
    if (showChangelog.value) ChangelogBottomSheet({ showChangelog.value = false }, en)
    if (showLicenses.value) LicensesBottomSheet({ showLicenses.value = false }, en)
}

@Composable
private fun HeaderButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = label, tint = Accent)
    }
}

/**
 * The when covers all four ConnectionState subclasses without an else, so adding a subclass breaks
 * compilation here until it is handled.
 */
private fun connectionText(state: ConnectionState, en: Boolean): String = when (state) {
    ConnectionState.Disconnected -> if (en) "No USB Ethernet adapter" else "Kein USB-Ethernet-Adapter"
    ConnectionState.RequestingPermission -> if (en) "Waiting for USB permission…" else "Warte auf USB-Berechtigung…"
    is ConnectionState.Connected -> (if (en) "Connected • " else "Verbunden • ") + state.text
    is ConnectionState.Error -> state.message
}

/**
 * Text is fixed German, since this screen takes no locale flag and is shown before the model that
 * holds the locale exists.
 */
@Composable
private fun TrialExpiredScreen(deviceId: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Testzeitraum abgelaufen", style = MaterialTheme.typography.headlineSmall.copy(color = Color(0xFFFF5252), fontWeight = FontWeight.Bold))
        Text("Die 72-Stunden-Testversion von Nodus ist beendet.", color = Color.LightGray, modifier = Modifier.padding(top = 12.dp))
        Text("Geräte-ID: $deviceId", color = Color.White, modifier = Modifier.padding(top = 12.dp))
    }
}
