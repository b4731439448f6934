/*
 * Turns aggregated capture statistics into a result holding prose, an anomaly flag, a whole-number
 * broadcast percentage and a localized next step. Empty captures return early with fixed text.
 * Otherwise the stats go through NetworkPromptTemplates into NodusLocalAiEngine for the summary.
 * The anomaly flag and the advice come from fixed thresholds, not from the engine's reply.
 */
package com.example.nodus.core.ai

import android.content.Context
import com.example.nodus.core.tools.PcapStats

/**
 * By default this builds its own engine from the context, which runs the backend probe once per
 * analyzer; passing an engine in shares one instead.
 */
class PcapAiAnalyzer(
    context: Context,
    private val aiEngine: NodusLocalAiEngine = NodusLocalAiEngine(context)
) {
    suspend fun analyzePcap(
        pcapStats: PcapStats,
        isEnglishLocale: Boolean = false
    ): PcapAnalysisResult {
        // Returns before any prompt is built or the engine is called, with the anomaly flag false
        // and 0%.
        if (pcapStats.totalPackets == 0L) {
            return PcapAnalysisResult(
                summary = if (isEnglishLocale)
                    "No network packets captured. Please connect a USB-C LAN adapter to an active network."
                else "Keine Netzwerkpakete erfasst. Bitte verbinde einen USB-C LAN-Adapter mit einem aktiven Netzwerk.",
                isAnomalyDetected = false,
                broadcastPercentage = 0,
                recommendedAction = if (isEnglishLocale)
                    "Connect a USB-C OTG Ethernet adapter to a switch port."
                else "Schließe einen USB-C OTG Ethernet-Adapter an einen Switch-Port an."
            )
        }

        val prompt = NetworkPromptTemplates.buildPcapAnalysisPrompt(
            totalPackets = pcapStats.totalPackets,
            durationSeconds = pcapStats.durationSeconds,
            arpPackets = pcapStats.arpPackets,
            broadcastRatio = pcapStats.broadcastRatio,
            topTalkerMac = pcapStats.topTalkerMac
        )

        val aiText = aiEngine.generateResponse(
            prompt = prompt,
            systemPrompt = NetworkPromptTemplates.SYSTEM_PROMPT_PCAP_ANALYZER
        )

        // Both comparisons are strict: a ratio of exactly 0.30 or exactly 100 ARP packets is not
        // an anomaly, while 0.31 or 101 is.
        val isAnomaly = pcapStats.broadcastRatio > 0.30f || pcapStats.arpPackets > 100

        // The percentage is truncated, so a ratio of 0.305 flags an anomaly yet reports 30%, the
        // same number as the threshold.
        return PcapAnalysisResult(
            summary = aiText,
            isAnomalyDetected = isAnomaly,
            broadcastPercentage = (pcapStats.broadcastRatio * 100).toInt(),
            recommendedAction = if (isAnomaly) {
                if (isEnglishLocale) "Check switch loops, Spanning Tree (STP/RSTP) configuration, or duplicate MAC/IP addresses in subnet."
                else "Prüfen Sie Switch-Loops, Spanning-Tree (STP/RSTP) Konfiguration oder duplizierte MAC/IP-Adressen im Subnetz."
            } else {
                if (isEnglishLocale) "Network traffic normal. No anomalous broadcast storms or ARP loops detected."
                else "Paketfluss unauffällig. Keine anomalen Broadcast-Stürme oder ARP-Loops im Aufzeichnungszeitraum festgestellt."
            }
        )
    }
}
