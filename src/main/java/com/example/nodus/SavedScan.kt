package com.example.nodus

/**
 * One history entry as HistoryManager stores it.
 */
data class SavedScan(
    val id: Long,
    val timestamp: Long,
    val switchName: String,
    val portDesc: String,
    val vlan: String,
    val rawJson: String,
    val observedVlans: Map<String, Int>
)
