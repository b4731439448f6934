/*
 * Runs a TCP port test against the host and port held in UI state, and streams its results into
 * tcpResult through TcpResultCollector.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.tests.TcpPortResult
import com.example.nodus.core.tests.TcpPortTest
import com.example.nodus.usb.UsbService

class TcpPortScan(
    private val usbService: UsbService,
    private val tcpTargetHost: MutableState<String>,
    private val tcpTargetPort: MutableState<String>,
    private val tcpResult: MutableState<TcpPortResult?>
) {
    suspend operator fun invoke() {
        val tcpTest = TcpPortTest()
        // Both values are passed as raw strings, read once at start, so later edits don't affect a
        // running scan.
        val config = TestConfig(parameters = mapOf("host" to tcpTargetHost.value, "port" to tcpTargetPort.value))
        tcpTest.run(usbService, config).collect(TcpResultCollector(tcpResult))
    }
}
