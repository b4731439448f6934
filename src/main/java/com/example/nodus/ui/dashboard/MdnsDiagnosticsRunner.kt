package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.driver.NetworkFrameProvider
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.tests.MdnsBonjourDiagnosticsTest
import com.example.nodus.core.tests.MdnsResult
import com.example.nodus.usb.UsbService

class MdnsDiagnosticsRunner(
    private val mdnsTest: MdnsBonjourDiagnosticsTest,
    private val usbService: UsbService,
    private val isMdnsTestRunning: MutableState<Boolean>,
    private val mdnsResult: MutableState<MdnsResult?>
) {
    suspend operator fun invoke() {
        isMdnsTestRunning.value = true
        mdnsTest.run(usbService as NetworkFrameProvider, TestConfig()).collect(MdnsProgressCollector<TestProgress<MdnsResult>>(mdnsResult))
        // Reached only when the flow completes normally; if collection throws or is cancelled, the
        // flag stays true.
        isMdnsTestRunning.value = false
    }
}
