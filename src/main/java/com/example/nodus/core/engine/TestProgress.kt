package com.example.nodus.core.engine

/**
 * Represents the live progress of a test execution.
 */
data class TestProgress<R : TestResult>(
    val status: TestStatus,
    val progressPercent: Int,
    val currentMessage: String,
    val result: R? = null
)
