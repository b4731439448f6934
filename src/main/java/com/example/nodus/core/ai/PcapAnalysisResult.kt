/*
 * Result of a packet capture analysis: summary, anomaly flag, broadcast share and suggested
 * action.
 */
package com.example.nodus.core.ai

data class PcapAnalysisResult(
    val summary: String,
    val isAnomalyDetected: Boolean,
    val broadcastPercentage: Int,
    val recommendedAction: String
)
