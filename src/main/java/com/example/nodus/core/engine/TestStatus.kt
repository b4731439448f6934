package com.example.nodus.core.engine

/**
 * Defines the general status of a diagnostic test execution.
 */
enum class TestStatus {
    IDLE,
    RUNNING,
    SUCCESS,
    WARNING,
    ERROR
}
