/*
 * Run report: startTimeMs defaults to the epoch millisecond of construction, and endTimeMs stays
 * null unless given.
 */
package com.example.nodus.core.engine

data class AutoTestReport(
    val startTimeMs: Long = System.currentTimeMillis(),
    val endTimeMs: Long? = null,
    val isComplete: Boolean = false,
    val results: Map<String, TestResult> = emptyMap(),
    val overallStatus: TestStatus = TestStatus.IDLE
)
