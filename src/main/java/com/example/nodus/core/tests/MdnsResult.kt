/*
 * Carries one test's outcome as a TestResult, adding interface, multicast-filtering,
 * captured-packet and discovered-service fields to the shared status, summary and details.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus

/**
 * Only status and summary lack defaults; timestampMs is read when the instance is built.
 */
data class MdnsResult(
    override val testId: String = "MDNS_BONJOUR_TEST",
    override val status: TestStatus,
    override val summary: String,
    val activeInterface: String = "Ethernet / Wi-Fi",
    val isMulticastFiltered: Boolean = false,
    val capturedMdnsPacketsCount: Int = 0,
    val discoveredServices: List<String> = emptyList(),
    val probableCause: String = "",
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis(),
) : TestResult
