/*
 * Carries the IPv6 test outcome; the three address fields default to null, and timestampMs
 * defaults to the wall-clock time at construction.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus

data class IPv6Result(
    override val testId: String = "IPV6_DISCOVERY",
    override val status: TestStatus,
    override val summary: String,
    val linkLocalAddress: String? = null,
    val globalPrefix: String? = null,
    val routerAddress: String? = null,
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis()
) : TestResult
