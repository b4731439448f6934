/*
 * Immutable run state; the defaults describe an idle run with an empty report.
 */
package com.example.nodus.core.engine

data class AutoTestExecutionState(
    val isRunning: Boolean = false,
    val currentTestId: String? = null,
    val currentProgress: Int = 0,
    val currentMessage: String = "",
    val report: AutoTestReport = AutoTestReport()
)
