package com.example.nodus.core.tools

/**
 * PCAP Traffic statistics.
 */
data class PcapStats(
    val totalPackets: Long,
    val durationSeconds: Int,
    val arpPackets: Long,
    val broadcastRatio: Float,
    val topTalkerMac: String
)
