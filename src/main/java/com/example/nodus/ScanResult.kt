package com.example.nodus

/**
 * What the switch port has revealed so far. "Unbekannt" marks a field no frame has filled yet;
 * the readers test for exactly that placeholder.
 */
data class ScanResult(
    val switchName: String = "Unbekannt",
    val switchModel: String = "Unbekannt",
    val portId: String = "Unbekannt",
    val vlan: String = "Unbekannt",
    val ip: String = "Unbekannt",
    val observedVlans: Map<String, Int> = emptyMap(),
    val rawData: String = "Unbekannt"
)
