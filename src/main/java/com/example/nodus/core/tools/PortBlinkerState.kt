/*
 * Holds one phase emitted by PortBlinkerEngine; isBurstActive is true on even cycles.
 */
package com.example.nodus.core.tools

data class PortBlinkerState(
    val isBlinking: Boolean,
    val currentCycle: Int,
    val isBurstActive: Boolean,
    val statusMessage: String
)
