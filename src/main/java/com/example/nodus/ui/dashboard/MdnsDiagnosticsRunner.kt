/*
 * Runs the mDNS/Bonjour diagnostic test over the USB service with a default TestConfig. It raises
 * the running flag for the whole run and passes each emitted result into shared state through
 * MdnsProgressCollector.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.engine.TestConfig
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
        try {
            // collect suspends until the flow ends, so the flag stays true for the entire test.
            mdnsTest.run(usbService, TestConfig()).collect(MdnsProgressCollector(mdnsResult))
        } finally {
            // Also when collection throws or is cancelled, so the test never shows as running forever.
            isMdnsTestRunning.value = false
        }
    }
}
