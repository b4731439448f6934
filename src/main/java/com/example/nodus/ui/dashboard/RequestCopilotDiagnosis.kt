/*
 * Runs the copilot diagnosis over the current scan and publishes the result to shared state.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.ScanResult
import com.example.nodus.core.ai.CopilotDiagnosis
import com.example.nodus.core.ai.NetworkDiagnosticsCopilot

suspend fun requestCopilotDiagnosis(
    copilot: NetworkDiagnosticsCopilot,
    scanResult: MutableState<ScanResult>,
    copilotDiagnosis: MutableState<CopilotDiagnosis?>
) {
    val diagnosis = copilot.diagnoseScan(scanResult.value)
    // The previous diagnosis stays visible until this call returns.
    copilotDiagnosis.value = diagnosis
}
