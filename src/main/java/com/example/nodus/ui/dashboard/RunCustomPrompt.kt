/*
 * Sends a free-text prompt to the local AI engine, wraps the answer in a copilot diagnosis and
 * returns to the dashboard tab.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.core.ai.CopilotDiagnosis
import com.example.nodus.core.ai.CopilotSeverity
import com.example.nodus.core.ai.NodusLocalAiEngine

suspend fun runCustomPrompt(
    aiEngine: NodusLocalAiEngine,
    customPrompt: String,
    copilotDiagnosis: MutableState<CopilotDiagnosis?>,
    selectedTab: MutableState<DashboardTab>
) {
    val ans = aiEngine.generateResponse(customPrompt)
    // Only probableCause carries the engine's answer. The headline, summary, steps and OK severity
    // are fixed German texts whatever the answer says.
    copilotDiagnosis.value = CopilotDiagnosis(
        headline = "Gemini Nano Copilot Antwort",
        summary = "Individuelle KI-Anfrage ausgewertet.",
        probableCause = ans,
        recommendedSteps = listOf("Status im Switch-Log prüfen", "Kabelverbindung verifizieren"),
        severityLevel = CopilotSeverity.OK
    )
    selectedTab.value = DashboardTab.DASHBOARD
}
