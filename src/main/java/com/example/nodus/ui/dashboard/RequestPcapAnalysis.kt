/*
 * Builds packet statistics from the USB capture count, has the AI analyzer summarise them in the
 * chosen language, stores the summary and switches the dashboard to the tools tab.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.core.ai.PcapAiAnalyzer
import com.example.nodus.core.tools.PcapStats
import com.example.nodus.usb.UsbService

suspend fun requestPcapAnalysis(
    usbService: UsbService,
    pcapAiAnalyzer: PcapAiAnalyzer,
    isEnglishLocale: MutableState<Boolean>,
    pcapAiSummary: MutableState<String?>,
    selectedTab: MutableState<DashboardTab>
) {
    // Only the packet count is live; the other figures are fixed sample values.
    val mockStats = PcapStats(
        totalPackets = usbService.packetCount.value.toLong(),
        durationSeconds = 10,
        arpPackets = 12,
        broadcastRatio = 0.05f,
        topTalkerMac = "00:C0:17:56:01:75"
    )
    val analysis = pcapAiAnalyzer.analyzePcap(mockStats, isEnglishLocale.value)
    pcapAiSummary.value = analysis.summary
    // The tab switch comes after the summary is stored, so the tools tab opens with the new text.
    selectedTab.value = DashboardTab.TOOLS
}
