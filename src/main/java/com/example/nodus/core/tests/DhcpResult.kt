/*
 * Holds the DHCP test outcome as a TestResult. The lease fields default to null, empty or zero, so
 * an ERROR result needs only a status, a summary and details, and the timestamp is taken when the
 * object is built.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus

data class DhcpResult(
    override val testId: String = "DHCP_DIAGNOSTICS",
    override val status: TestStatus,
    override val summary: String,
    val assignedIp: String? = null,
    val subnetMask: String? = null,
    val gatewayIp: String? = null,
    val dnsServers: List<String> = emptyList(),
    val dhcpServerIp: String? = null,
    val responseTimeMs: Long = 0,
    val leaseTimeSeconds: Long = 0,
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis()
) : TestResult
