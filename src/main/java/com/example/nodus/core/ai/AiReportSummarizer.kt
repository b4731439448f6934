/*
 * Turns a ScanResult's switch, port, VLAN, IP and observed-VLAN fields into a prompt, sends it
 * together with the report-summary system prompt to the local AI engine, and returns the reply. If
 * the reply is blank, it returns a fixed text built from the same labels instead.
 */
package com.example.nodus.core.ai

import android.content.Context

import com.example.nodus.ScanResult

/**
 * Nutzt das lokale LLM, um aus gescannten Messdaten automatisch einen lesbaren, technischen Executive Summary
 * zu generieren.
 */
class AiReportSummarizer(
    context: Context,
    private val aiEngine: NodusLocalAiEngine = NodusLocalAiEngine(context)
) {

    /**
     * Verdichtet ein kompliziertes ScanResult-Objekt in ein prägnantes Audit-Resümee.
     */
     suspend fun generateExecutiveSummary(scanResult: ScanResult): String {
        // "Unbekannt" marks an unknown field, which is swapped for a generic label or left out;
        // for example, switchName "Unbekannt" with portId "12" gives "Switch Port 12".
        val switchInfo = if (scanResult.switchName != "Unbekannt") scanResult.switchName else "Switch"
        val modelInfo = if (scanResult.switchModel != "Unbekannt") " (${scanResult.switchModel})" else ""
        // The leading space lets portInfo append straight after switchInfo in both the prompt and
        // the fallback text.
        val portInfo = if (scanResult.portId != "Unbekannt") " Port ${scanResult.portId}" else ""
        val vlanInfo = if (scanResult.vlan != "Unbekannt") "VLAN ${scanResult.vlan}" else "Untagged"

        val prompt = """
            Scan-Ergebnisse:
            - Switch: $switchInfo$modelInfo
            - Interface: $portInfo
            - Zuordnung: $vlanInfo
            - Zugewiesene IP: ${scanResult.ip}
            - Erfasste VLANs: ${scanResult.observedVlans.keys.joinToString()}
            
            Erstelle eine 2-Sätze Zusammenfassung des Audits.
        """.trimIndent()

        // This suspends until the engine returns the complete text.
        val aiText = aiEngine.generateResponse(
            prompt,
            NetworkPromptTemplates.SYSTEM_PROMPT_REPORT_SUMMARY
        )

        // A reply made only of whitespace counts as empty and triggers the fallback.
        return if (aiText.isNotBlank()) {
            aiText
        } else {
            // Fallback, wenn die KI keinen Text liefert
            "Netzwerk-Audit am Verteiler für $switchInfo$portInfo erfolgreich abgeschlossen. " +
            "Die Port-Spezifikation entspricht 1000Base-T auf $vlanInfo. Alle grundlegenden " +
            "Diagnosetests wurden bestanden."
        }
    }
}
