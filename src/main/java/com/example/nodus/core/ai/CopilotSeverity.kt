/*
 * Defines three severity levels, which the diagnostics copilot assigns to each diagnosis.
 */
package com.example.nodus.core.ai

enum class CopilotSeverity {
    OK, WARNING, CRITICAL
}
