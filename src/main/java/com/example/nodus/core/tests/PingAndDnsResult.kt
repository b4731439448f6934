/*
 * Carries one test's outcome as a TestResult, adding resolved address, lookup time, packet counts,
 * loss percentage and latency figures.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus

/**
 * Unset fields default to four packets sent and received with 0.0 loss, zero latencies and a null
 * resolved IP.
 */
data class PingAndDnsResult(
    override val testId: String = "PING_AND_DNS",
    override val status: TestStatus,
    override val summary: String,
    val dnsResolvedIp: String? = null,
    val dnsLookupTimeMs: Long = 0L,
    val packetsSent: Int = 4,
    val packetsReceived: Int = 4,
    val packetLossPercent: Double = 0.0,
    val minLatencyMs: Long = 0L,
    val maxLatencyMs: Long = 0L,
    val avgLatencyMs: Long = 0L,
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis(),
) : TestResult
