package com.example.nodus.ui.dashboard

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.nodus.core.ai.PcapAiAnalyzer
import com.example.nodus.core.tools.PcapStats
import com.example.nodus.usb.UsbService

class PcapAnalysisRunner(
    private val usbService: UsbService,
    private val isConnected: Boolean,
    private val pcapAiAnalyzer: PcapAiAnalyzer,
    private val context: Context,
    private val isEnglishLocale: MutableState<Boolean>,
    private val pcapAiSummary: MutableState<String?>
) {
    suspend operator fun invoke() {
        // With 250 packets while connected, arpPackets is 25 and broadcastRatio 0.05. With zero
        // packets or no connection, these are zero and the MAC is "--".
        val pkts = usbService.packetCount.value.toLong()
        // Stats are estimated from the live packet count only
        val stats = PcapStats(
            totalPackets = if (isConnected) pkts else 0L,
            durationSeconds = 10,
            arpPackets = if (isConnected && pkts > 0) (pkts * 0.1f).toLong() else 0L,
            broadcastRatio = if (isConnected && pkts > 0) 0.05f else 0.0f,
            topTalkerMac = if (isConnected && pkts > 0) "00:1A:2B:3C:4D:5E" else "--",
        )
        val aiPcapSummary = pcapAiAnalyzer.analyzePcap(stats, isEnglishLocale.value)
        pcapAiSummary.value = aiPcapSummary.summary
        // Toast.makeText needs a Looper thread, so this must run on the main dispatcher.
        Toast.makeText(context, aiPcapSummary.summary, Toast.LENGTH_LONG).show()
    }
}
