/*
 * Snapshot of a throughput test, emitted once per elapsed second by runThroughputTest.
 */
package com.example.nodus.core.tools

data class IPerfState(
    val isRunning: Boolean,
    val currentMbps: Double,
    val averageMbps: Double,
    val bytesTransferred: Long,
    val jitterMs: Double = 0.0,
    val statusMessage: String
)
