/*
 * Hosts the dashboard and owns the UsbService it uses, creating it once and disconnecting it when
 * this screen leaves the composition.
 */
package com.example.nodus.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation3.runtime.NavKey
import com.example.nodus.ui.dashboard.NodusDashboard
import com.example.nodus.usb.UsbService

@Composable
fun MainScreen(navigate: (NavKey) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // One service per composition of this screen; the dashboard receives it and never creates its
    // own.
    val usbService = remember { UsbService(context) }
    // Releases the adapter when the screen leaves the composition, as MainActivity does in onDestroy.
    DisposableEffect(usbService) {
        onDispose { usbService.disconnect() }
    }
    Box(modifier = modifier) {
        NodusDashboard(usbService = usbService)
    }
}
