/*
 * Holds the outcome of the switch discovery. Each discovery field is nullable and defaults to
 * null, so a timeout result can carry only status, summary and details. The timestamp is taken
 * when the object is created.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus

data class LldpCdpResult(
    override val testId: String = "LLDP_CDP_DISCOVERY",
    override val status: TestStatus,
    override val summary: String,
    val switchName: String? = null,
    val portId: String? = null,
    val managementIp: String? = null,
    val model: String? = null,
    val vlanId: String? = null,
    val protocolType: String? = null,
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis()
) : TestResult
