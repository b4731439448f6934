/*
 * Runs the ping and DNS test against settings.pingTarget and lets PingResultCollector write each
 * reported result into the given state.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.NodusSettings
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.tests.PingAndDnsResult
import com.example.nodus.core.tests.PingAndDnsTest
import com.example.nodus.usb.UsbService

suspend fun runPingAndDns(
    usbService: UsbService,
    pingResult: MutableState<PingAndDnsResult?>,
    settings: NodusSettings
) {
    val test = PingAndDnsTest()
    // The target is read once here, so later settings changes affect only the next run.
    test.run(usbService, TestConfig(parameters = mapOf("target" to settings.pingTarget))).collect(PingResultCollector(pingResult))
}
