package com.example.nodus.core.tests

import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus

/**
 * Result data class for the VLAN Analyzer Test.
 */
data class VlanAnalyzerResult(
    override val testId: String = "VLAN_ANALYZER",
    override val status: TestStatus,
    override val summary: String,
    val detectedVlanIds: List<Int> = emptyList(),
    val observedVlans: Map<String, Int> = emptyMap(),
    val hasUntaggedTraffic: Boolean = true,
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis()
) : TestResult
