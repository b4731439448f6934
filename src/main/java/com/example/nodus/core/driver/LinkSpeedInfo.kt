/*
 * Immutable link status: up flag, speed in Mbps (default zero) and duplex mode.
 */
package com.example.nodus.core.driver

data class LinkSpeedInfo(
    val isUp: Boolean,
    val speedMbps: Int = 0,
    val isFullDuplex: Boolean = true
)
