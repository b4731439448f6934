/*
 * Stores a TCP port probe outcome as a TestResult: target host and port, open flag, response time,
 * sent and received sample counts and per-sample timings.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus

/**
 * Every field except status and summary has a default, so unset fields read as port 80, closed and
 * zero counts.
 */
data class TcpPortResult(
    override val testId: String = "TCP_PORT_TEST",
    override val status: TestStatus,
    override val summary: String,
    val targetHost: String = "",
    val targetPort: Int = 80,
    val isPortOpen: Boolean = false,
    val responseTimeMs: Long = 0,
    val samplesSent: Int = 0,
    val samplesReceived: Int = 0,
    val historyMs: List<Long> = emptyList(),
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis()
) : TestResult
