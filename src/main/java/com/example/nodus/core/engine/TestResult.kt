package com.example.nodus.core.engine

/**
 * Common contract for all test results.
 */
interface TestResult {
    val testId: String
    val status: TestStatus
    val summary: String
    val timestampMs: Long
    val details: Map<String, String>
}
