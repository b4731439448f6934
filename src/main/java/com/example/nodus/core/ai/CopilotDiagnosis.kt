package com.example.nodus.core.ai

/**
 * Diagnosis result of the automated network diagnostics Copilot.
 */
data class CopilotDiagnosis(
    val headline: String,
    val summary: String,
    val probableCause: String,
    val recommendedSteps: List<String>,
    val severityLevel: CopilotSeverity
)
