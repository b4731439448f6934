/*
 * Runs the TCP port test on the host and port from settings and collects its progress through a
 * TcpResultCollector tied to the result state.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.NodusSettings
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.tests.TcpPortResult
import com.example.nodus.core.tests.TcpPortTest
import com.example.nodus.usb.UsbService

suspend fun runTcpPort(
    usbService: UsbService,
    tcpResult: MutableState<TcpPortResult?>,
    settings: NodusSettings
) {
    val test = TcpPortTest()
    // Host and port are read once, when the config is built.
    test.run(usbService, TestConfig(parameters = mapOf("host" to settings.tcpHost, "port" to settings.tcpPort))).collect(TcpResultCollector(tcpResult))
}
