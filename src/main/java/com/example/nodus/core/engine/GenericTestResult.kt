/*
 * A plain TestResult; the runner builds one when a test throws, and its timestamp defaults to the
 * creation time.
 */
package com.example.nodus.core.engine

data class GenericTestResult(
    override val testId: String,
    override val status: TestStatus,
    override val summary: String,
    override val details: Map<String, String> = emptyMap(),
    override val timestampMs: Long = System.currentTimeMillis()
) : TestResult
