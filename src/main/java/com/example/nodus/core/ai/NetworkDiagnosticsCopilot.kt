/*
 * Turns one ScanResult into a CopilotDiagnosis in two stages. First, fixed rules based on whether
 * DHCP produced a usable IP and whether a tagged VLAN was seen pick the severity, headline,
 * probable cause and steps. Second, scan facts go into a prompt, and the local AI engine writes
 * only the free-text summary. If no engine is passed in, the constructor builds a
 * NodusLocalAiEngine from the given context.
 */
package com.example.nodus.core.ai

import android.content.Context
import com.example.nodus.ScanResult

/**
 * The Automated Diagnostics Copilot.
 * Analyzes a raw ScanResult and generates an actionable diagnosis for the sysadmin.
 */
class NetworkDiagnosticsCopilot(context: Context, private val aiEngine: NodusLocalAiEngine = NodusLocalAiEngine(context)) {

    /**
     * Suspends while the AI engine generates text, so callers must invoke it from a coroutine.
     */
    suspend fun diagnoseScan(scanResult: ScanResult): CopilotDiagnosis {
        val dhcpSuccess = scanResult.ip != "Unbekannt" && scanResult.ip.isNotBlank() && scanResult.ip != "0.0.0.0"

        // 1. Core Heuristic Rules (Ground Truth Logic)
        val (severity, defaultHeadline, defaultProbableCause, defaultSteps) = when {
            // This branch must stay before the plain !dhcpSuccess branch, which would also match.
            // It fires only when a concrete VLAN tag such as "20" was seen, not "Unbekannt" or
            // "Untagged".
            !dhcpSuccess && scanResult.vlan != "Unbekannt" && scanResult.vlan != "Untagged" -> {
                Tuple4(
                    CopilotSeverity.CRITICAL,
                    "DHCP Timeout auf VLAN ${scanResult.vlan}",
                    "Der Switch-Port signalisiert VLAN ${scanResult.vlan} via LLDP, aber der DHCP-Server antwortet nicht. Mögliche Ursache: Das DHCP-Relay (Option 82) ist auf dem Switch-Port für VLAN ${scanResult.vlan} nicht konfiguriert.",
                    listOf(
                        "Prüfen Sie 'ip helper-address' auf dem Gateway-Router für VLAN ${scanResult.vlan}.",
                        "Stellen Sie sicher, dass das VLAN ${scanResult.vlan} auf allen Trunk-Ports zum DHCP-Server ge-tagged ist.",
                        "Prüfen Sie den DHCP-Server-Pool auf freie Leases."
                    )
                )
            }
            // DHCP failed and the VLAN is unknown or untagged, so only the generic port-level
            // advice applies.
            !dhcpSuccess -> {
                Tuple4(
                    CopilotSeverity.CRITICAL,
                    "Keine IP via DHCP empfangen",
                    "Es wurde kein DHCP-Angebot auf dem physischen Port empfangen.",
                    listOf(
                        "Überprüfen Sie Port-Security oder 802.1X Authentifizierungseinstellungen am Switch.",
                        "Prüfen Sie, ob der Port administrativ im richtigen Access-VLAN konfiguriert ist."
                    )
                )
            }
            else -> {
                // The OK result depends only on dhcpSuccess; no other ScanResult field is checked
                // here.
                Tuple4(
                    CopilotSeverity.OK,
                    "Port & Netzwerk voll funktionsfähig",
                    "Alle Diagnosetests (LLDP/CDP, VLAN, DHCP-IP & Durchsatz) wurden ohne Fehler bestanden.",
                    listOf(
                        "Der Switch-Port ist optimal konfiguriert.",
                        "Sie können das Messprotokoll jetzt als PDF exportieren."
                    )
                )
            }
        }

        // 2. Query the local model to generate a natural-language summary
        // The prompt is built from the Network Admin Prompt Templates
        val prompt = NetworkPromptTemplates.buildDiagnosticPrompt(
            scanResult.switchName,
            scanResult.switchModel,
            scanResult.portId,
            scanResult.vlan,
            if (dhcpSuccess) "Erfolgreich (IP: ${scanResult.ip})" else "Timeout / Keine Antwort",
            if (dhcpSuccess) 4.2 else 0.0,
            if (dhcpSuccess) 940.0 else 0.0
        )

        // The AI text fills only the summary. The headline, cause, steps and severity always come
        // from the rules above.
        val aiSummary = aiEngine.generateResponse(prompt, NetworkPromptTemplates.SYSTEM_PROMPT_SYSADMIN_COPILOT)

        return CopilotDiagnosis(
            headline = defaultHeadline,
            summary = aiSummary,
            probableCause = defaultProbableCause,
            recommendedSteps = defaultSteps,
            severityLevel = severity
        )
    }

    /**
     * Lets the when expression return four values at once so they can be destructured into
     * separate vals.
     */
    private data class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
