package com.example.nodus.core.tests

/**
 * Model representing a discovered host.
 */
data class DiscoveredHost(
    val ip: String,
    val mac: String,
    val vendor: String = "Unbekannt"
)
