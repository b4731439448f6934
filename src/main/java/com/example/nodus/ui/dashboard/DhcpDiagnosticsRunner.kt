/*
 * Runs DHCP diagnostics with a default TestConfig and copies every non-null result it streams into
 * the given state.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.tests.DhcpDiagnosticsTest
import com.example.nodus.core.tests.DhcpResult
import com.example.nodus.usb.UsbService

suspend fun runDhcpDiagnostics(
    usbService: UsbService,
    dhcpResult: MutableState<DhcpResult?>
) {
    val test = DhcpDiagnosticsTest()
    test.run(usbService, TestConfig()).collect {
        // Updates without a result keep the earlier value shown.
        it.result?.let { res -> dhcpResult.value = res }
    }
}
