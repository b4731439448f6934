/*
 * Carries a subnet host discovery outcome as a TestResult, adding the list of found hosts to the
 * shared status, summary and detail fields.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus

/**
 * Only status and summary must be passed; timestampMs is taken when the object is built.
 */
data class SubnetScannerResult(
    override val testId: String = "SUBNET_SCANNER",
    override val status: TestStatus,
    override val summary: String,
    val hosts: List<DiscoveredHost> = emptyList(),
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis()
) : TestResult
