package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.tests.PingAndDnsResult
import com.example.nodus.core.tests.PingAndDnsTest
import com.example.nodus.usb.UsbService

suspend fun runPingAndDns(
    usbService: UsbService,
    pingResult: MutableState<PingAndDnsResult?>
) {
    val test = PingAndDnsTest()
    test.run(usbService, TestConfig(extra = mapOf("target" to "8.8.8.8"))).collect(PingResultCollector(pingResult))
}
